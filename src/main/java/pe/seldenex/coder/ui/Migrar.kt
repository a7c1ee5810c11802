/*
 * Two Compose sheets for one project: one picks the CLI and account the project's AI runs on, the
 * other creates a migration access and lists past migrations. Each sheet keeps its choices in
 * remembered MutableState holders. It hands those holders, not their values, to suspend work
 * started through estado.lanzar. The small internal functions at the end read or write the same
 * holders from code outside the composables. In HojaMigrar, setting creada swaps the create button
 * for the copy blocks, and creando is set before the request starts.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.MigracionCreada
import pe.seldenex.coder.data.MigracionInfo
import pe.seldenex.coder.data.Plataformas
import pe.seldenex.coder.data.Project
import pe.seldenex.coder.platform.Plataforma

@Composable
fun HojaIaProyecto(estado: AppState, p: Project, cerrar: () -> Unit, listo: () -> Unit) {
    val colores = LocalColores.current
    // Both selections start from the project's saved values and are remembered across
    // recompositions; nothing is sent until Guardar is pressed.
    val cli = remember { mutableStateOf(p.ia) }
    val cuenta = remember { mutableStateOf(p.cuentaId) }
    HojaCoder("IA del proyecto", cerrar) {
        Text(
            "Atiende los reportes que llegan por webhook (los diagnostica en modo plan) " +
                "y corre las tareas programadas del proyecto.",
            color = colores.texto, fontSize = 14.sp, lineHeight = 20.sp,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // CLI en la que se ejecuta; null = automática.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Automatic mode has no account to pick, so both values go back to null. Each chip
                // stays tappable while it is the current choice.
                Chip("Automática", { cli.value = null; cuenta.value = null },
                    if (cli.value == null) colores.acentoSuave else null)
                // Picking a CLI always clears the account, since an account id from one platform
                // would not apply to another.
                for (id in estado.clisActivas)
                    Chip(Plataformas.nombre(id), { cli.value = id; cuenta.value = null },
                        if (cli.value == id) colores.acentoSuave else null, colores.marca(id).color,
                        cli.value != id)
            }
        }
        // Cuenta de esa CLI; "la primera disponible" = null.
        cli.value?.let { plat ->
            Text("Cuenta", color = colores.tenue, fontSize = 13.sp)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only accounts of the chosen platform whose status is exactly "ready" are
                // offered.
                val cuentas = estado.cuentas.filter { it.platform == plat && it.status == "ready" }
                val opciones = listOf(null to "La primera disponible") +
                    cuentas.map { it.id to it.label }
                // The null option always comes first, then the accounts, laid out three per row;
                // five ready accounts give six options in two rows of three.
                opciones.chunked(3).forEach { fila ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for ((id, label) in fila)
                            Chip(label, { cuenta.value = id },
                                if (cuenta.value == id) colores.acentoSuave else null)
                    }
                }
            }
        }
        BotonPrincipal("Guardar", Modifier.fillMaxWidth()) {
            // The state holders themselves are passed, so migrarIaProyecto reads whatever
            // selection is current when it runs.
            estado.lanzar { migrarIaProyecto(estado, p, cerrar, listo, cli, cuenta) }
        }
    }
}

/**
 * The body is displayed and the copy action is a separate callback, so callers can show masked
 * text while copying the full text.
 */
@Composable
private fun Bloque(titulo: String, cuerpo: String, onCopiar: () -> Unit) {
    val colores = LocalColores.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            Text(titulo, color = colores.texto, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            Enlace("Copiar") { onCopiar() }
        }
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(colores.superficie2).padding(12.dp),
        ) {
            Text(cuerpo, color = colores.texto, fontSize = 12.sp,
                fontFamily = FuenteCodigo, lineHeight = 17.sp)
        }
    }
}

/** Oculta el token en lo visible; el copiado siempre usa el texto completo. */
private fun ocultarToken(texto: String, token: String): String =
    if (token.length > 12) texto.replace(token, token.take(6) + "…" + token.takeLast(4)) else texto

@Composable
fun HojaMigrar(estado: AppState, p: Project, cerrar: () -> Unit) {
    val colores = LocalColores.current
    val creada = remember { mutableStateOf<MigracionCreada?>(null) }
    val lista = remember { mutableStateOf<List<MigracionInfo>>(emptyList()) }
    val creando = remember { mutableStateOf(false) }
    // cargar starts a fetch of the project's migration history and replaces the list with the
    // result.
    fun cargar() = estado.lanzar { lista.value = estado.api.migraciones(p.id) }
    // A Unit key runs this effect once when the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { cargar() }
    // Read again on each recomposition; it feeds the remaining-hours text and every history entry.
    val ahora = Plataforma.ahora()
    HojaCoder("Migrar desde escritorio", cerrar) {
        Text(
            "Conecta la IA que ya trabaja este proyecto en tu computadora (Claude Code, " +
                "Codex, Antigravity, Cursor…) al MCP de migración. El MCP se explica solo: " +
                "la IA sigue el plan «migra», sube el código a OMNIA Git, deja la memoria, " +
                "las reglas y el conocimiento en markdown, y la IA de Coder continúa desde ahí.",
            color = colores.texto, fontSize = 14.sp, lineHeight = 20.sp,
        )
        // Copied to a local so the null check smart-casts and the else branch works on one stable
        // value.
        val leida = creada.value
        if (leida == null) {
            BotonPrincipal(
                if (creando.value) "Creando acceso…" else "Crear acceso de migración (48 h)",
                Modifier.fillMaxWidth(), habilitado = !creando.value,
            ) {
                // Set before launching so the label and habilitado change on the next
                // recomposition, before the request returns.
                creando.value = true
                estado.lanzar {
                    migrarCrearMigracion(estado, p, creada, lista, creando)
                }
            }
        } else {
            Text("1. Agrega el MCP en la IA de escritorio", color = colores.texto,
                fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Only the displayed text is masked. A token longer than 12 characters shows as its
            // first 6 characters, "…", and its last 4, while the copy action takes the full
            // leida.claudeCode.
            Bloque("Claude Code (terminal)", ocultarToken(leida.claudeCode, leida.token)) {
                Plataforma.copiar(leida.claudeCode); estado.avisar("Comando copiado")
            }
            Bloque("Otras IAs (.mcp.json)", ocultarToken(leida.config, leida.token)) {
                Plataforma.copiar(leida.config); estado.avisar("Configuración copiada")
            }
            Text("2. Pídele a esa IA", color = colores.texto, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
            Bloque("Mensaje", leida.instruccion) {
                Plataforma.copiar(leida.instruccion); estado.avisar("Mensaje copiado")
            }
            // expira and ahora are in milliseconds, and integer division truncates to whole hours.
            // For example, 5,400,000 ms left shows 1 h, and any past expiry is clamped to 0.
            val restantes = ((leida.expira - ahora) / 3_600_000L).coerceAtLeast(0L)
            Text(
                "El acceso vence en $restantes h. " +
                    "Si te pregunta algo, el guardián responde con las reglas del proyecto. " +
                    "Al cerrar te llega un aviso.",
                color = colores.tenue, fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
        if (lista.value.isNotEmpty()) {
            Text("Migraciones", color = colores.tenue, fontSize = 13.sp)
            // Each entry gets cerrar, creada and lista, the same holders this sheet renders from.
            for (m in lista.value) Tarjeta(Modifier.fillMaxWidth()) {
                EntradaMigracion(m, colores, ahora, estado, p, cerrar, creada, lista)
            }
        }
    }
}

/** Recarga el historial de migraciones del proyecto. */
internal suspend fun hojaMigrarCargar(estado: AppState, p: Project, lista: MutableState<List<MigracionInfo>>) {
    // Does the same work as cargar, but as a suspend call for code already running in a coroutine.
    lista.value = estado.api.migraciones(p.id)
}

/** El acceso recién creado que muestra la hoja. */
internal fun hojaMigrarCreada(creada: MutableState<MigracionCreada?>): MigracionCreada? = creada.value

/**
 * Writing the holder recomposes HojaMigrar; null brings the create button back.
 */
internal fun hojaMigrarSetCreada(creada: MutableState<MigracionCreada?>, valor: MigracionCreada?) {
    creada.value = valor
}

/**
 * Controls both the button label and whether the button is enabled in HojaMigrar.
 */
internal fun hojaMigrarSetCreando(creando: MutableState<Boolean>, valor: Boolean) {
    creando.value = valor
}

/** La CLI y la cuenta elegidas en HojaIaProyecto; null = automática / la primera disponible. */
internal fun hojaIaProyectoCli(cli: MutableState<String?>): String? = cli.value

/**
 * Returns null when the project should use the first available account of its CLI.
 */
internal fun hojaIaProyectoCuenta(cuenta: MutableState<String?>): String? = cuenta.value
