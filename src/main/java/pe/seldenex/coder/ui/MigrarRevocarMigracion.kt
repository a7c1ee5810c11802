package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.Project

suspend fun migrarRevocarMigracion(
    estado: pe.seldenex.coder.data.AppState,
    x: pe.seldenex.coder.data.MigracionInfo,
    creadaDelegate: MutableState<pe.seldenex.coder.data.MigracionCreada?>,
    p: Project,
    listaDelegate: MutableState<List<pe.seldenex.coder.data.MigracionInfo>>
) {
    // If revoking throws, nothing is cleared or reloaded.
    estado.api.revocarMigracion(x.id)
    // Only a stored creation with the revoked id is cleared; a different one stays.
    if (hojaMigrarLambda14(creadaDelegate)?.id == x.id) {
        hojaMigrarLambda15(creadaDelegate, null)
    }
    hojaMigrarCargar(estado, p, listaDelegate)
}
