package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tarjeta redondeada; borde/fondo tintados opcionales. */
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    borde: Color? = null,
    fondo: Color? = null,
    contenido: @Composable () -> Unit,
) {
    val c = LocalColores.current
    val forma = RoundedCornerShape(18.dp)
    // Clipping comes before the background so the fill follows the rounded corners. A tinted
    // border is drawn 1.5 dp wide instead of 1 dp.
    Box(
        modifier
            .clip(forma)
            .background(fondo ?: c.superficie)
            .border(BorderStroke(if (borde != null) 1.5.dp else 1.dp, borde ?: c.linea), forma),
    ) { contenido() }
}

/** Barra de progreso delgada con color semántico. */
@Composable
fun Barra(fraccion: Float, color: Color, modifier: Modifier = Modifier) {
    val c = LocalColores.current
    Box(
        modifier
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(c.superficie2),
    ) {
        // The fraction is clamped, so 1.4 draws a full bar and -0.2 draws an empty one.
        Box(
            Modifier.fillMaxWidth(fraccion.coerceIn(0f, 1f))
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(color),
        )
    }
}

/** Encabezado de sección. */
@Composable
fun Titulo(texto: String) {
    val c = LocalColores.current
    Text(
        texto,
        Modifier.padding(top = 0.dp, bottom = 6.dp, start = 4.dp),
        color = c.tenue,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Aplica **negrita** y `código` inline. */
private fun negritas(texto: String, codigo: Color): AnnotatedString = buildAnnotatedString {
    // The lazy match pairs each ** with the nearest closing **. Markers without a partner stay as
    // literal text.
    val re = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`")
    var pos = 0
    re.findAll(texto).forEach { m ->
        append(texto.substring(pos, m.range.first))
        // A group that did not take part reads as an empty string. The bold group needs at least
        // one character to match, so empty here means the backtick branch matched.
        if (m.groupValues[1].isNotEmpty()) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(m.groupValues[1]) }
        } else {
            withStyle(SpanStyle(fontFamily = fuenteCodigo, background = codigo)) { append(m.groupValues[2]) }
        }
        // The range end is inclusive, so the next plain segment starts one past it. For example,
        // "**a**x" matches 0..4, and copying resumes at 5.
        pos = m.range.last + 1
    }
    // This appends the tail after the last match, or the whole text when nothing matched.
    append(texto.substring(pos))
}
