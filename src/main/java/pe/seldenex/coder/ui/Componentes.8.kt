package pe.seldenex.coder.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---------- Boton secundario (outline) ---------- */
/** Boton contorneado para acciones secundarias. */
@Composable
fun BotonSecundario(texto: String, modifier: Modifier = Modifier, color: Color? = null, alTocar: () -> Unit) {
    val c = LocalColores.current
    // A 26.dp radius is half the 52.dp height, so the ends are full semicircles. Clipping before
    // clickable keeps the ripple inside that shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(c.superficie)
            .border(1.dp, c.linea, RoundedCornerShape(26.dp))
            .clickable(onClick = alTocar),
        contentAlignment = Alignment.Center,
    ) {
        Text(texto, color = color ?: c.texto, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** Enlace discreto para navegacion. */
@Composable
fun Enlace(texto: String, modifier: Modifier = Modifier, color: Color? = null, alTocar: () -> Unit) {
    val c = LocalColores.current
    // Padding follows clickable, so the padding is part of the tap area and ripple.
    Text(
        texto,
        color = color ?: c.tenue,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = alTocar)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}

/** Interruptor estilo Coder con perilla animada. */
@Composable
fun InterruptorCoder(activo: Boolean, cambiar: (Boolean) -> Unit) {
    val c = LocalColores.current
    // The knob slides between 3.dp and 23.dp. With a 22.dp knob on a 48.dp track, 23 + 22 = 45
    // leaves the same 3.dp gap on the right as on the left. The y offset of 3.dp centres it in the
    // 28.dp height.
    val pos by animateDpAsState(targetValue = if (activo) 23.dp else 3.dp, label = "interruptor")
    // Only `!activo` is reported. The knob moves only once the caller passes the new value back
    // in.
    Box(
        modifier = Modifier
            .size(width = 48.dp, height = 28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (activo) c.acento else c.superficie2)
            .then(if (activo) Modifier else Modifier.border(1.dp, c.linea, RoundedCornerShape(14.dp)))
            .clickable { cambiar(!activo) },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset(x = pos, y = 3.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(if (activo) c.sobreAcento else c.superficie)
                .then(if (activo) Modifier else Modifier.border(1.dp, c.linea, CircleShape)),
        )
    }
}
