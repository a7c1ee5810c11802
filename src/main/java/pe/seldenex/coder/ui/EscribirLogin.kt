package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

/**
 * Sends the code exactly as given and changes no local state.
 */
internal suspend fun escribirLogin(codigo: AppState, cuentaId: String, codigo2: String)
    { codigo.api.escribirLogin(cuentaId, codigo2) }
