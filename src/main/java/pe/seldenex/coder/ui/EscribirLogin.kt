/*
 * Forwards a typed login code for one account to the API.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

internal suspend fun escribirLogin(estado: AppState, cuentaId: String, codigo: String)
    { estado.api.escribirLogin(cuentaId, codigo) }
