/*
 * A "+ Agregar" link whose tap sets the shared agregarMcp flag to true.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AgregarMcpBoton(
    private val agregarMcp: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Enlace(
            "+ Agregar",
            alTocar = { agregarMcp.value = true },
        )
    }
}
