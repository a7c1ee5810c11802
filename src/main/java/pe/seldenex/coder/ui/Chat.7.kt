package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pill-shaped button: the 22.dp radius is half the 44.dp height, so both ends are full
 * semicircles. Outline adds a border and uses normal weight instead of bold.
 */
@Composable
private fun BotonAprobar(
    texto: String, modifier: Modifier,
    colorFondo: Color, colorTexto: Color,
    outline: Boolean = false,
    onClick: () -> Unit
) {
    val colores = localColores.current
    // clip precedes background and clickable so the fill and press ripple stay inside the rounded
    // shape.
    Box(
        modifier = modifier
            .height(44.dp).clip(RoundedCornerShape(22.dp))
            .background(colorFondo)
            .then(if (outline) Modifier.border(1.dp, colores.linea, RoundedCornerShape(22.dp)) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(texto, color = colorTexto, fontSize = 14.sp, fontWeight = if (outline) FontWeight.Normal else FontWeight.Bold, maxLines = 1) }
}
