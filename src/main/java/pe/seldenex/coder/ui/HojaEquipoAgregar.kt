/*
 * Adds an email to the team, then hands the refetched team to cambiado.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.TeamInfo

internal suspend fun hojaEquipoAgregar(estado: AppState, email: String, cambiado: (TeamInfo) -> Unit) {
    estado.api.agregarAlEquipo(email)
    cambiado(estado.api.equipo())
}
