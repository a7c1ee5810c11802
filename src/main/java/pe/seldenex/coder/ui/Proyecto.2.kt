package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.BackupInfo
import pe.seldenex.coder.data.McpServer
import pe.seldenex.coder.data.MemoryItem
import pe.seldenex.coder.data.ProjectDetail
import pe.seldenex.coder.data.RepoStatus

private suspend fun cargarDatosProyecto(
    estado: AppState,
    proyectoId: String,
    memoria: SnapshotStateList<MemoryItem>,
    respaldo: MutableState<BackupInfo?>,
    detalle: MutableState<ProjectDetail?>,
    mcps: MutableState<List<McpServer>>,
    estadosRepos: MutableState<Map<String, RepoStatus>>,
) {
    // Backup, MCP and repo lookups fall back to null or empty on failure. The detail and memory
    // calls let their exceptions propagate.
    respaldo.value = runCatching { estado.api.respaldoProyecto(proyectoId) }.getOrNull()
    detalle.value = estado.api.proyecto(proyectoId)
    // Only enabled servers that are global or scoped to this project
    mcps.value = runCatching { estado.api.mcp() }.getOrNull().orEmpty()
        .filter { it.enabled && (it.scope == "global" || it.scopeId == proyectoId) }
    estadosRepos.value = runCatching { estado.api.estadoReposProyecto(proyectoId) }.getOrNull()
        .orEmpty().associateBy { it.dir }
    // The list is cleared before the fetch runs, so a failing memory call leaves it empty.
    memoria.clear()
    memoria.addAll(estado.api.memoria(proyectoId))
}
