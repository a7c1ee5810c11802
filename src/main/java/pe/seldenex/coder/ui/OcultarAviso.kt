/*
 * Waits four seconds, then clears the notice; cancelling during the wait leaves it.
 */
package pe.seldenex.coder.ui

import kotlinx.coroutines.delay

import pe.seldenex.coder.data.AppState

suspend fun ocultarAviso(estado: AppState) {
    delay(4000)
    estado.aviso = null
}
