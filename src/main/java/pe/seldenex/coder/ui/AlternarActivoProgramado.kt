package pe.seldenex.coder.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Programado

internal class AlternarActivoProgramado(
    private val estado: AppState,
    private val programado: Programado,
    private val lista: MutableList<Programado>,
) : () -> Unit {
    override operator fun invoke() {
        // The flipped flag comes from the captured programado, not the list. The server's reply
        // replaces the entry with the same id, or is dropped if none remains.
        estado.lanzar { lista.reemplazarProgramado(estado.api.editarProgramado(programado.id, buildJsonObject { put("activo", !programado.activo) })) }
    }
}

// Swaps the entry with the same id for the updated one returned by the server.
private fun MutableList<Programado>.reemplazarProgramado(mutado: Programado) {
    val i = indexOfFirst { it.id == mutado.id }
    if (i >= 0) this[i] = mutado
}
