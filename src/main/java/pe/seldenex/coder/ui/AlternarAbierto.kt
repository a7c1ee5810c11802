/*
 * Toggles which scheduled task is expanded: invoking it clears the shared open id if this task was
 * open, otherwise stores this task's id.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.Programado

internal class AlternarAbierto(
    private val estaAbierto: Boolean,
    private val programado: Programado,
    private val abierto: MutableState<String?>,
) : () -> Unit {
    override operator fun invoke() {
        abierto.setProgramadosAbierto(if (estaAbierto) null else programado.id)
    }
}

private fun MutableState<String?>.setProgramadosAbierto(value: String?) {
    this.value = value
}
