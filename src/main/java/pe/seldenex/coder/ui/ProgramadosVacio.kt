/*
 * Renders a fixed Spanish message saying there are no scheduled tasks and how one gets created,
 * drawn in c.tenue at 14sp with a 20sp line height.
 */
package pe.seldenex.coder.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class ProgramadosVacio(
    private val c: Colores,
) {
    @Composable
        operator fun invoke() {
            Text(
                "No hay tareas programadas. Crea una con + o pídele a una IA que revise algo más tarde: ella misma la agenda.",
                color = c.tenue,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
}
