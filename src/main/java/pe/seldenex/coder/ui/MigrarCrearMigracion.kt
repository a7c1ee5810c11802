/*
 * Creates a migration for the project through the API, records it in creada, then reloads the
 * project's migrations into lista.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.MigracionCreada
import pe.seldenex.coder.data.MigracionInfo
import pe.seldenex.coder.data.Project

suspend fun migrarCrearMigracion(
    estado: AppState,
    p: Project,
    creada: MutableState<MigracionCreada?>,
    lista: MutableState<List<MigracionInfo>>,
    creando: MutableState<Boolean>
) {
    try {
        val nueva: MigracionCreada = estado.api.crearMigracion(p.id)
        hojaMigrarSetCreada(creada, nueva)
        hojaMigrarCargar(estado, p, lista)
    } finally {
        // Runs in finally, so a failing create or reload still resets creando while the exception
        // propagates to the caller.
        hojaMigrarSetCreando(creando, false)
    }
}
