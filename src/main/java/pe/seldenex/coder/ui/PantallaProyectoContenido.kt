/*
 * Renders a project's settings as one column of FilaOpcion rows, with a 1 dp line between them.
 * Each subtitle is worked out from the state passed in. A tap does one of three things: it flips
 * one of the caller's MutableState flags (verMemoria, hojaRestaurar, hojaReglas, hojaMover,
 * hojaIa, hojaMigrar), it navigates through estado.ir, or it launches BorrarMemoria through
 * estado.lanzar. The caller owns those flags and decides what they open, and ahora is the
 * reference time used for the backup's age.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.BackupInfo
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.McpServer
import pe.seldenex.coder.data.MemoryItem
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.data.Plataformas
import pe.seldenex.coder.data.ProjectDetail
import pe.seldenex.coder.data.RepoStatus
import pe.seldenex.coder.data.haceCuanto

@Composable
internal fun PantallaProyectoContenido(
    d: ProjectDetail,
    c: Colores,
    estado: AppState,
    chatsDelProyecto: List<ChatView>,
    memoria: SnapshotStateList<MemoryItem>,
    verMemoria: MutableState<Boolean>,
    proyectoId: String,
    estadosRepos: MutableState<Map<String, RepoStatus>>,
    respaldo: MutableState<BackupInfo?>,
    hojaRestaurar: MutableState<Boolean>,
    hojaReglas: MutableState<Boolean>,
    hojaMover: MutableState<Boolean>,
    mcps: MutableState<List<McpServer>>,
    ahora: Long,
    hojaIa: MutableState<Boolean>,
    hojaMigrar: MutableState<Boolean>
) {
    // Configuración del proyecto, debajo del chat. Lo secundario vive
    // colapsado.
    Column {
            // MEMORIA DEL PROYECTO. Lo que los agentes fueron aprendiendo.
            FilaOpcion("Memoria del proyecto", "${memoria.size} entradas",
                { verMemoria.value = !verMemoria.value })
            // The row above flips verMemoria each time it is tapped. Entries render only while it
            // is true, but the entry count in the subtitle always shows.
            if (verMemoria.value) {
                memoria.forEach { m ->
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // weight(1f) gives the text all width left over by the icon, so the delete
                        // icon stays at the right edge even with long entries.
                        Column(Modifier.weight(1f)) {
                            Text("[${m.tipo}] ${m.clave}", color = c.tenue, fontSize = 12.sp,
                                fontFamily = FuenteCodigo)
                            Text(m.texto, color = c.texto, fontSize = 14.sp)
                        }
                        Icon(Icons.Default.Delete, "Borrar",
                            Modifier.size(20.dp).clickable {
                                // Each icon captures its own m, so a tap targets that row's entry.
                                // BorrarMemoria also receives memoria, the same list this loop
                                // draws from.
                                estado.lanzar(BorrarMemoria(estado, proyectoId, m, memoria))
                            }, tint = c.tenue)
                    }
                }
                // The hint appears only when the section is expanded and the list has no entries.
                if (memoria.isEmpty()) Text(
                    "Los agentes guardan aquí decisiones, arquitectura y trampas.",
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                    color = c.tenue, fontSize = 13.sp)
            }
            // The same 1 dp separator sits between every pair of rows.
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))
            // ARCHIVOS. Se abren desde el primer chat del proyecto; el
            // subtítulo suma los cambios de los repos sin commit o sin subir.
            val changes = chatsDelProyecto.firstOrNull()?.let { estadosRepos.value.values.sumOf { it.sinCommit + it.sinSubir.coerceAtLeast(0) } } ?: 0
            val chatId = chatsDelProyecto.firstOrNull()?.id
            // changes is 0 when the project has no chat. Otherwise it sums every repo in
            // estadosRepos as sinCommit plus sinSubir, with sinSubir clamped at zero. For example,
            // repos (2, -1) and (0, 3) give 2 + 0 + 0 + 3 = 5. The missing-chat text wins over any
            // count.
            FilaOpcion("Archivos", if (chatId == null) "crea un chat primero" else if (changes > 0) "$changes cambio(s) sin subir" else "ver", {
                // With no chat the tap does nothing; otherwise it opens Archivos for the first
                // chat's id.
                chatId?.let { estado.ir(Pantalla.Archivos(it)) }
            })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))

            // RESPALDO EN OMNIA. Solo se puede restaurar si hay un respaldo.
            val resp = respaldo.value
            // A null resp shows an ellipsis. The size uses integer division, so 3,500,000 bytes
            // shows 3 MB and anything under 1 MiB shows 0 MB. The restore sheet opens whenever a
            // last backup exists, even if activo is false.
            FilaOpcion("Respaldo en OMNIA",
                when {
                    resp == null -> "…"
                    !resp.activo -> "desactivado"
                    resp.ultimo == null -> "aún sin respaldo"
                    else -> "${haceCuanto(resp.ultimo.fecha, ahora)} · ${resp.ultimo.bytes / (1024 * 1024)} MB"
                },
                { if (resp?.ultimo != null) hojaRestaurar.value = true })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))

            // REGLAS Y VERIFICACIÓN. "sin reglas" solo si faltan ambas.
            val sinVerificador = d.project.reglas.isNullOrBlank() && d.project.verificar.isNullOrBlank()
            // The tap always opens the rules sheet, whichever subtitle is shown.
            FilaOpcion("Reglas y verificación", if (sinVerificador) "sin reglas" else "editar", { hojaReglas.value = true })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))

            // SERVIDOR. Dónde vive el proyecto; el nodo local se muestra
            // como "principal".
            val nodoId = d.project.nodeId ?: "automático"
            // A null nodeId shows "automático"; only the exact id "local" is renamed.
            val nodoLabel = if (nodoId == "local") "principal" else nodoId
            FilaOpcion("Servidor", nodoLabel, { hojaMover.value = true })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))

            // CONEXIONES MCP. OMNIA siempre va; lo que el usuario activó en
            // Ajustes se suma.
            val activos = listOf("OMNIA") + mcps.value.map { it.name }
            // OMNIA is always listed first, so this subtitle is never empty. Server names are
            // shown as given, without removing duplicates.
            FilaOpcion("Conexiones MCP", activos.joinToString(" · "),
                { estado.ir(Pantalla.Ajustes) })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))
            // Cuentas de programador que usa este proyecto.
            val usadas = chatsDelProyecto.mapNotNull { it.account?.label }.distinct()
            // Labels come from every chat of the project, with nulls dropped and repeats
            // collapsed. The fallback text appears when there are no labels or the joined labels
            // are blank.
            FilaOpcion("Cuentas que usa", usadas.joinToString(" · ").ifBlank { "la primera disponible" },
                { estado.ir(Pantalla.Ajustes) })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))
            // QUÉ IA ATIENDE ESTE PROYECTO, con la cuenta elegida si la hay.
            val cuentaIa = estado.cuentas.firstOrNull { it.id == d.project.cuentaId }?.label
            // The account label is added only when ia is set and an account in estado.cuentas
            // matches cuentaId. With no ia the chosen account is not shown at all.
            FilaOpcion(
                "IA del proyecto",
                d.project.ia?.let {
                    "${Plataformas.nombre(it)}" +
                        (cuentaIa?.let { l -> " · $l" } ?: "")
                } ?: "automática · atiende reportes y tareas",
                { hojaIa.value = true })
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.linea))
            // MIGRAR UN PROYECTO DEL ESCRITORIO a la memoria de este
            // proyecto.
            FilaOpcion("Migrar desde escritorio", "una IA local pasa su conocimiento a Coder",
                { hojaMigrar.value = true })
    }
}
