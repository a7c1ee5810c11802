/*
 * Forwards a code entered for one account to the login API.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

internal suspend fun hojaLoginEscribir(estado: AppState, cuentaId: String, codigo: String) {
    estado.api.escribirLogin(cuentaId, codigo)
}
