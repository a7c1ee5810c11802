/*
 * Queries an account's login status and copies its output into curso.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.LoginEnCurso

internal suspend fun hojaLoginEstado(estado: AppState, cuentaId: String, curso: LoginEnCurso) {
    val st = estado.api.estadoLogin(cuentaId)
    // Fills salida only while it is empty, so the first non-empty output is kept.
    if (curso.salida.isEmpty()) curso.salida = st.output
}
