/*
 * Cancels the account's pending login through the API, then drops that account locally.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

internal suspend fun cancelarLogin(estado: AppState, cuentaId: String) {
    estado.api.cancelarLogin(cuentaId)
    estado.cuentas.removeAll { it.id == cuentaId }
}
