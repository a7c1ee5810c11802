/*
 * Suspendable action that deletes one memory item through the project API, then removes it from
 * the shared Compose list only if that call returns.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.MemoryItem

internal class BorrarMemoria(
    private val estado: AppState,
    private val proyectoId: String,
    private val mem: MemoryItem,
    private val memoria: SnapshotStateList<MemoryItem>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        estado.api.borrarMemoria(proyectoId, mem.id)
        memoria.remove(mem)
    }
}
