/*
 * Draws a blank placeholder tile with the same size, corner radius and surface colour as
 * ContenidoHojaAdjuntos, but with no image, selection or click handling.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class FondoHojaAdjuntos(private val colores: Colores) {
    @Composable
    fun LazyItemScope.Contenido(indice: Int) {
        Box(
            modifier = Modifier
                .size(78.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colores.superficie2),
        )
    }
}
