package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import pe.seldenex.coder.data.AppState

/**
 * Agrega los repos elegidos al proyecto (se clonan en su workspace), avisa y cierra el sheet.
 * Al terminar, con o sin error, deja `trabajando` en false.
 */
internal suspend fun agregarReposProyecto(
  elegidos: SnapshotStateList<String>,
  estado: AppState,
  proyectoId: String,
  listo: () -> Unit,
  cerrar: () -> Unit,
  trabajando: MutableState<Boolean>,
) {
  try {
    // Repos are added one at a time, in order. If one fails, the earlier ones stay added and the
    // notice, listo and cerrar are skipped.
    for (repo in elegidos) estado.api.agregarRepoProyecto(proyectoId, repo)
    estado.avisar("Repos agregados: se clonan en el workspace del proyecto")
    listo()
    cerrar()
  } finally {
    trabajando.value = false
  }
}
