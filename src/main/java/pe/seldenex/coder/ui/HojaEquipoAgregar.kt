package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.TeamInfo

internal suspend fun hojaEquipoAgregar(estado: AppState, e: String, cambiado: (TeamInfo) -> Unit) {
    estado.api.agregarAlEquipo(e)
    // Fetches the team again after adding, so the callback sees fresh state.
    cambiado(estado.api.equipo())
}
