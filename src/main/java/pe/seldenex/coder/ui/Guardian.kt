/*
 * Shows the Guardian screen: a list of token pools, each with spend against its limit, and a list
 * of help-desk webhooks, plus bottom sheets to create or edit a pool and to create a webhook.
 * SeccionesGuardian keeps both lists in remembered state lists. It fills them through estado.api
 * when it is first composed, and again whenever a sheet reports a change. Each sheet keeps its own
 * form state and hands the current values to a helper inside estado.lanzar. HojaBolsa catches
 * ApiError around those helpers and shows the message through estado.avisar. A newly created
 * webhook is held in tokenCreado, so its URL and token are shown in one follow-up sheet.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import kotlinx.coroutines.Job
import pe.seldenex.coder.data.ApiError
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Bolsa
import pe.seldenex.coder.data.WebhookInfo
import pe.seldenex.coder.platform.Plataforma

// --- Guardian: Bolsas de Tokens (fallback por orden de prioridad) + Mesa de ayuda (webhooks) ——

// Importe en dólares con dos decimales (redondeo al par más cercano en centavos).
private fun usd(x: Double): String {
    // kotlin.math.round rounds halves to the even neighbour, so the amount becomes whole cents
    // before it is formatted. For example, 20.0 gives 2000 cents and 0.07 gives 7 cents.
    val centavos = round(x * 100).toLong()
    // Integer division gives the dollars and the remainder gives the cents, padded to two digits.
    // So 2000 cents prints "$20.00" and 7 cents prints "$0.07".
    return "\$" + centavos / 100 + "." + (centavos % 100).toString().padStart(2, '0')
}

@Composable
fun SeccionesGuardian(estado: AppState) {
    val c = LocalColores.current
    // Both lists are emptied and refilled in place rather than replaced. The rows below are drawn
    // from them directly, so Compose redraws whenever recargar changes their contents.
    val bolsas = remember { mutableStateListOf<Bolsa>() }
    val webhooks = remember { mutableStateListOf<WebhookInfo>() }
    // The four state values below choose which sheet is shown at the bottom of this function. A
    // null or false value means that sheet is not composed.
    var nuevaBolsa by remember { mutableStateOf(false) }
    var bolsaEditar by remember { mutableStateOf<Bolsa?>(null) }
    var nuevoWebhook by remember { mutableStateOf(false) }
    var tokenCreado by remember { mutableStateOf<WebhookInfo?>(null) }

    // Fetches the pools first and replaces the pool list, then fetches the webhooks. If the second
    // call fails, the pool list has already been updated. It returns the Job from estado.lanzar,
    // and every sheet's change callback calls it.
    fun recargar(): Job = estado.lanzar {
        val nuevasBolsas = estado.api.bolsas()
        bolsas.clear(); bolsas.addAll(nuevasBolsas)
        val nuevosWebhooks = estado.api.webhooks()
        webhooks.clear(); webhooks.addAll(nuevosWebhooks)
    }
    // Keyed on Unit, so the first load runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { recargar() }

    // Read again on every recomposition and passed to the webhook items, together with the webhook
    // list.
    val ahora = Plataforma.ahora()
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Seccion(
            "Guardián · bolsas de tokens",
            "El guardián usa la primera bolsa con saldo (por prioridad). Si una llega a su límite o " +
                "el proveedor responde sin saldo, pasa sola a la siguiente y te avisa.",
            acciones = { Enlace("+ Agregar", alTocar = { nuevaBolsa = true }) },
        ) {
            // Only a hint is shown here. The empty list still renders no rows below it.
            if (bolsas.isEmpty()) {
                Text(
                    "Sin bolsas: el guardián igual exige subir a Git, pero no revisa con IA ni responde dudas.",
                    color = c.tenue, fontSize = 13.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
            bolsas.forEachIndexed { indice, b ->
                if (indice > 0) Separador()
                // Tapping anywhere in a row opens HojaBolsa in edit mode for that pool, through
                // bolsaEditar.
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { bolsaEditar = b }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            b.nombre, color = c.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f),
                        )
                        Text("${usd(b.gastadoUsd)} de ${usd(b.limiteUsd)}", color = c.tenue, fontSize = 13.sp)
                    }
                    // The fill is spend divided by the limit, and the limit is raised to at least
                    // 0.01 first. A spend of 5 against a limit of 20 fills 0.25 of the bar. A
                    // spend of 30 against 20 is clamped to 1. Any status other than "activa" draws
                    // the bar in the espera colour.
                    Barra((b.gastadoUsd / b.limiteUsd.coerceAtLeast(0.01)).toFloat().coerceIn(0f, 1f),
                        color = if (b.estado == "activa") c.acento else c.espera,
                        modifier = Modifier.fillMaxWidth())
                    // Any periodo value other than "mensual" is labelled as a total limit.
                    Text(
                        "${b.modelo} · ${nombreEstadoBolsa(b.estado)} · prioridad ${b.prioridad} · " +
                            if (b.periodo == "mensual") "se renueva cada mes" else "límite total",
                        color = if (b.estado == "activa") c.tenue else c.esperaTexto, fontSize = 12.sp,
                    )
                }
            }
        }

        Seccion(
            "Mesa de ayuda · webhooks",
            "Cada webhook recibe reportes (texto, enlace, video). La IA del proyecto los diagnostica en " +
                "modo plan y te propone un plan para aprobar.",
            acciones = { Enlace("+ Crear", alTocar = { nuevoWebhook = true }) },
        ) {
            // The items receive the live webhook list and the time read above, and draw their own
            // rows inside this section.
            GuardianWebhookItems(webhooks, c, estado, ahora).Content()
        }
    }

    // With null as the pool, the sheet is in create mode. Closing clears the flag, and any change
    // reloads both lists.
    if (nuevaBolsa) HojaBolsa(estado, null, { nuevaBolsa = false }) { recargar() }
    // The sheet stays open until its close callback sets bolsaEditar back to null.
    bolsaEditar?.let { b -> HojaBolsa(estado, b, { bolsaEditar = null }) { recargar() } }
    if (nuevoWebhook) {
        // The created webhook is stored first, so the token sheet appears, and then the lists are
        // reloaded. Closing this sheet only clears nuevoWebhook.
        HojaNuevoWebhook(estado, { nuevoWebhook = false }) { webhook ->
            tokenCreado = webhook
            recargar()
        }
    }
    // This sheet is shown only right after a creation, and it is dismissed by setting tokenCreado
    // to null.
    tokenCreado?.let { webhook ->
        HojaCoder("Webhook creado", { tokenCreado = null }) {
            Text(
                "Guarda el token ahora: no se vuelve a mostrar. Envía los reportes por POST con JSON " +
                    "(titulo, texto, enlace, video, proyecto) y el token en la cabecera x-coder-token.",
                color = c.texto, fontSize = 14.sp, lineHeight = 20.sp,
            )
            Text("URL", color = c.tenue, fontSize = 12.sp)
            Text(webhook.url, color = c.texto, fontSize = 13.sp, fontFamily = FuenteCodigo)
            BotonPrincipal("Copiar URL", alTocar = {
                Plataforma.copiar(webhook.url); estado.avisar("URL copiada")
            }, modifier = Modifier.fillMaxWidth(), colorFondo = c.superficie2, colorTexto = c.texto)
            // The token part is shown only if the result carries a token. Otherwise only the URL
            // and its copy button appear.
            webhook.token?.let { secreto ->
                Text("Token", color = c.tenue, fontSize = 12.sp)
                // Only the first 6 and last 4 characters are shown. The copy button below copies
                // the full value.
                Text("${secreto.take(6)}…${secreto.takeLast(4)}", color = c.texto, fontSize = 13.sp, fontFamily = FuenteCodigo)
                BotonPrincipal("Copiar token", alTocar = {
                    Plataforma.copiar(secreto); estado.avisar("Token copiado")
                }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * Turns the four known pool status codes into labels. Any other code is shown as it is.
 */
private fun nombreEstadoBolsa(estado: String): String = when (estado) {
    "activa" -> "activa"
    "sin_saldo" -> "sin saldo"
    "agotada" -> "llegó al límite"
    "pausada" -> "en pausa"
    else -> estado
}

/**
 * Builds the create-webhook form from a name and an optional project. The name and project are
 * passed to crearWebhook inside estado.lanzar, along with the close and created callbacks. A null
 * proyectoId stands for the first option, "Según el reporte".
 */
@Composable
private fun HojaNuevoWebhook(estado: AppState, cerrar: () -> Unit, creado: (WebhookInfo) -> Unit) {
    val c = LocalColores.current
    var nombre by remember { mutableStateOf("") }
    var proyectoId by remember { mutableStateOf<String?>(null) }

    HojaCoder("Nuevo webhook", cerrar) {
        CampoTexto(nombre, { nombre = it }, "Nombre (p. ej. Mesa de ayuda Acme)")
        Text("Proyecto", color = c.tenue, fontSize = 13.sp)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // null = el proyecto lo indica cada reporte
            val opciones = listOf<Pair<String?, String>>(null to "Según el reporte") +
                estado.proyectos.map { it.id to it.name }
            // Chips are placed three to a row. With four projects there are five options, so the
            // first row holds three chips and the second holds two.
            opciones.chunked(3).forEach { fila ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is highlighted without a border when its id equals proyectoId. The
                    // null option is selected at the start.
                    fila.forEach { (id, etiqueta) ->
                        Chip(
                            etiqueta, { proyectoId = id },
                            if (proyectoId == id) c.acentoSuave else null,
                            conBorde = proyectoId != id,
                        )
                    }
                }
            }
        }
        // The button only requires a name that is not blank. Choosing a project is optional.
        BotonPrincipal(
            "Crear webhook",
            habilitado = nombre.isNotBlank(),
            alTocar = {
                estado.lanzar {
                    // There is no try here, so the sheet closes and creado runs only if
                    // crearWebhook returns. The name is trimmed before sending.
                    crearWebhook(estado, cerrar, creado, mutableStateOf(nombre), mutableStateOf(proyectoId))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * One sheet for both creating and editing a pool. A null existente means create mode, in which
 * provider, base URL, period and prices are shown. In edit mode it also shows current spend,
 * status and the last error, plus links to pause or resume, reset spend and delete. Every action
 * runs in estado.lanzar. cerrar and cambiado are passed through to the helper functions, and an
 * ApiError from them is shown with estado.avisar.
 */
@Composable
private fun HojaBolsa(estado: AppState, existente: Bolsa?, cerrar: () -> Unit, cambiado: () -> Unit) {
    val c = LocalColores.current
    var nombre by remember { mutableStateOf(existente?.nombre ?: "") }
    var proveedor by remember { mutableStateOf(existente?.proveedor ?: "anthropic") }
    var baseUrl by remember { mutableStateOf(existente?.baseUrl ?: "") }
    var modelo by remember { mutableStateOf(existente?.modelo ?: "") }
    // The token always starts empty, even when editing, so the stored key is never loaded into the
    // form.
    var token by remember { mutableStateOf("") }
    // A whole limit is shown without decimals: 20.0 becomes "20", while 12.5 stays "12.5". A new
    // pool starts at "20".
    var limite by remember { mutableStateOf(existente?.let { if (it.limiteUsd % 1.0 == 0.0) it.limiteUsd.toLong().toString() else it.limiteUsd.toString() } ?: "20") }
    var periodo by remember { mutableStateOf(existente?.periodo ?: "mensual") }
    var prioridad by remember { mutableStateOf((existente?.prioridad ?: 0).toString()) }
    // When creating, the prices start as the strings "3.0" and "15.0", because they come from
    // Double.toString.
    var precioEntrada by remember { mutableStateOf((existente?.precioEntrada ?: 3.0).toString()) }
    var precioSalida by remember { mutableStateOf((existente?.precioSalida ?: 15.0).toString()) }

    HojaCoder(existente?.nombre ?: "Nueva bolsa de tokens", cerrar) {
        existente?.let {
            Text(
                "Gastado ${usd(it.gastadoUsd)} de ${usd(it.limiteUsd)} · ${nombreEstadoBolsa(it.estado)}",
                color = c.texto, fontSize = 14.sp,
            )
            it.ultimoError?.let { error ->
                Text(error, color = c.error, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
        CampoTexto(nombre, { nombre = it }, "Nombre (p. ej. Anthropic principal)")
        if (existente == null) {
            Segmentos(
                listOf("anthropic" to "Anthropic", "openai" to "Compatible OpenAI"),
                proveedor, { proveedor = it },
            )
        }
        // The base URL field appears only when creating a pool with the "openai" provider. For
        // Anthropic, any URL typed earlier stays in state but is hidden.
        if (proveedor == "openai" && existente == null) {
            CampoTexto(baseUrl, { baseUrl = it }, "URL base (vacío = api.openai.com/v1)", maxLines = 3)
        }
        // Only the placeholder follows the provider. The model value itself is kept when switching
        // providers.
        CampoTexto(
            modelo, { modelo = it },
            if (proveedor == "anthropic") "Modelo (vacío = claude-sonnet-4-6)" else "Modelo (vacío = gpt-5-mini)",
            maxLines = 3,
        )
        CampoTexto(
            token, { token = it },
            if (existente == null) "Token / API key" else "Nuevo token (vacío = no cambiar)",
            password = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            CampoTexto(limite, { limite = it.filter { ch -> ch.isDigit() || ch == '.' } }, "Límite en US$",
                tipoTeclado = KeyboardType.Decimal, modifier = Modifier.weight(1f))
            // A '-' is accepted anywhere, so "1-2" can be typed. It fails toIntOrNull, so creation
            // sends 0, and so does editing.
            CampoTexto(prioridad, { prioridad = it.filter { ch -> ch.isDigit() || ch == '-' } }, "Prioridad",
                tipoTeclado = KeyboardType.Number, modifier = Modifier.weight(1f))
        }
        // Period and prices can be chosen only when creating, and the note about priority and
        // token storage is shown only then.
        if (existente == null) {
            Segmentos(
                listOf("mensual" to "Se renueva cada mes", "total" to "Límite total"),
                periodo, { periodo = it },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                CampoTexto(precioEntrada, { precioEntrada = it },
                    "US$ por 1M entrada", tipoTeclado = KeyboardType.Decimal, modifier = Modifier.weight(1f))
                CampoTexto(precioSalida, { precioSalida = it },
                    "US$ por 1M salida", tipoTeclado = KeyboardType.Decimal, modifier = Modifier.weight(1f))
            }
            Text(
                "Mayor prioridad se usa primero. El token se guarda cifrado y nunca vuelve a la app.",
                color = c.tenue, fontSize = 12.sp, lineHeight = 17.sp,
            )
        }
        // A name is always required, and a token only when creating. The limit must parse to more
        // than zero, so an empty or unparseable value counts as 0.0 and keeps the button disabled.
        val habilitado = nombre.isNotBlank() && (existente != null || token.isNotBlank()) &&
            (limite.toDoubleOrNull() ?: 0.0) > 0.0
        BotonPrincipal(
            if (existente == null) "Agregar bolsa" else "Guardar",
            habilitado = habilitado,
            alTocar = {
                estado.lanzar {
                    // Only ApiError is caught here. The success notice is shown only after
                    // guardarBolsa returns without throwing.
                    try {
                        // Editing sends only name, model, token, limit and priority. Provider,
                        // base URL, period and prices are only editable at creation. The token
                        // is left out when empty.
                        guardarBolsa(
                            existente, estado, cerrar, cambiado, mutableStateOf(nombre), mutableStateOf(modelo),
                            mutableStateOf(token), mutableStateOf(limite), mutableStateOf(prioridad), mutableStateOf(proveedor),
                            mutableStateOf(baseUrl), mutableStateOf(periodo), mutableStateOf(precioEntrada), mutableStateOf(precioSalida),
                        )
                        if (existente == null) {
                            estado.avisar("Bolsa agregada")
                        } else {
                            estado.avisar("Bolsa guardada")
                        }
                    } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo guardar la bolsa.") }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        if (existente != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 4.dp)) {
                // The label follows the pool's status when the sheet was opened: "pausada" offers
                // Reanudar, and every other status offers Pausar.
                Enlace(
                    if (existente.estado == "pausada") "Reanudar" else "Pausar",
                    alTocar = {
                        estado.lanzar {
                            try {
                                cambiarEstadoBolsa(estado, existente, cerrar, cambiado)
                            } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo cambiar la bolsa.") }
                        }
                    },
                )
                // Like Borrar, this runs at the first tap, with no confirmation step. The notice
                // appears only if the helper returns normally.
                Enlace("Reiniciar gasto", alTocar = {
                    estado.lanzar {
                        try {
                            reiniciarGastoBolsa(estado, existente, cerrar, cambiado)
                            estado.avisar("Gasto reiniciado")
                        } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo reiniciar el gasto.") }
                    }
                })
                Enlace("Borrar", color = c.error, alTocar = {
                    estado.lanzar {
                        try {
                            borrarBolsa(estado, existente, cerrar, cambiado)
                            estado.avisar("Bolsa borrada")
                        } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo borrar la bolsa.") }
                    }
                })
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
