/*
 * Sends the fixed marker "__listo__" through the same login-write call used for typed codes.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

internal suspend fun hojaLoginListo(estado: AppState, cuentaId: String) {
    estado.api.escribirLogin(cuentaId, "__listo__")
}
