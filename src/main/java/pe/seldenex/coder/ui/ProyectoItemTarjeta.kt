/*
 * Supplies the lazy-list item that shows a project as one full-width card. Each value given at
 * construction goes unchanged to PantallaProyectoContenido, which is drawn inside Tarjeta. The
 * MutableState and SnapshotStateList arguments are shared references with whoever built this
 * object. Any read or write through them uses the owner's state for the visibility flags
 * (verMemoria and the hoja sheets), repo states, backup info, MCP list and memory items. The chat
 * list, detail, id and ahora are plain values fixed for this instance.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.BackupInfo
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.McpServer
import pe.seldenex.coder.data.MemoryItem
import pe.seldenex.coder.data.ProjectDetail
import pe.seldenex.coder.data.RepoStatus

// Elemento de la lista del proyecto: una tarjeta a todo el ancho con el contenido del proyecto.
internal class ProyectoItemTarjeta(
    private val memoria: SnapshotStateList<MemoryItem>,
    private val colores: Colores,
    private val chatsDelProyecto: List<ChatView>,
    private val estado: AppState,
    private val ahora: Long,
    private val detalle: ProjectDetail,
    private val verMemoria: MutableState<Boolean>,
    private val proyectoId: String,
    private val estadosRepos: MutableState<Map<String, RepoStatus>>,
    private val respaldo: MutableState<BackupInfo?>,
    private val hojaRestaurar: MutableState<Boolean>,
    private val hojaReglas: MutableState<Boolean>,
    private val hojaMover: MutableState<Boolean>,
    private val mcps: MutableState<List<McpServer>>,
    private val hojaIa: MutableState<Boolean>,
    private val hojaMigrar: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The card body is the contenido lambda. Note that colores and detalle are passed under
        // the short parameter names c and d, while every other argument keeps its own name.
        Tarjeta(
            modifier = Modifier.fillMaxWidth(),
            contenido = { PantallaProyectoContenido(
                memoria = memoria,
                c = colores,
                chatsDelProyecto = chatsDelProyecto,
                estado = estado,
                ahora = ahora,
                d = detalle,
                verMemoria = verMemoria,
                proyectoId = proyectoId,
                estadosRepos = estadosRepos,
                respaldo = respaldo,
                hojaRestaurar = hojaRestaurar,
                hojaReglas = hojaReglas,
                hojaMover = hojaMover,
                mcps = mcps,
                hojaIa = hojaIa,
                hojaMigrar = hojaMigrar
            ) }
        )
    }
}
