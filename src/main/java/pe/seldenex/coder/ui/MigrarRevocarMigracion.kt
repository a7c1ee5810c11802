/*
 * Revokes a migration through the API, clears creada if it held that same migration, and reloads
 * the project's migration list.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.MigracionCreada
import pe.seldenex.coder.data.MigracionInfo
import pe.seldenex.coder.data.Project

suspend fun migrarRevocarMigracion(
    estado: AppState,
    info: MigracionInfo,
    creada: MutableState<MigracionCreada?>,
    p: Project,
    lista: MutableState<List<MigracionInfo>>
) {
    estado.api.revocarMigracion(info.id)
    // Matching by id means a different created migration stays in creada, and a null creada never
    // matches.
    if (hojaMigrarCreada(creada)?.id == info.id) {
        hojaMigrarSetCreada(creada, null)
    }
    hojaMigrarCargar(estado, p, lista)
}
