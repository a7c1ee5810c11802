package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

internal suspend fun cancelarLogin(codigo: AppState, cuentaId: String) {
    codigo.api.cancelarLogin(cuentaId)
    // Runs only after the api call returns, so if that call throws, the account stays listed.
    codigo.cuentas.removeAll { it.id == cuentaId }
}
