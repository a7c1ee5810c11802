/*
 * Two composables that draw screen chrome in colors read from LocalColores: a header row and a
 * rounded pill button. The header places a circular back button, then a title that takes all
 * leftover width, then an optional trailing slot, so anything passed as content is pushed to the
 * right edge. The pill is a fixed-height, fully rounded box that runs its callback when tapped.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Encabezado(titulo: String, volver: () -> Unit, content: @Composable (() -> Unit)? = null) {
    val colores = LocalColores.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Clipping to CircleShape before clickable makes the ripple round. The 44dp box is a
        // larger touch area around the 22dp icon.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).clickable(onClick = volver),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver",
                tint = colores.texto, modifier = Modifier.size(22.dp))
        }
        // El título ocupa el espacio restante; el contenido opcional va a la derecha.
        Text(titulo, color = colores.texto, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f).padding(start = 4.dp)
        )
        // When content is null nothing follows the title, which still fills the remaining width.
        content?.invoke()
    }
}

/** Pastilla tocable con un texto centrado. */
@Composable
fun PildoraAccion(texto: String, alTocar: () -> Unit) {
    val colores = LocalColores.current
    // Clip comes before background so the fill is rounded. The 18dp radius is half of the 36dp
    // height, so the ends are full semicircles. Clickable comes before padding, so the padding
    // area also responds to taps.
    Box(
        modifier = Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(colores.superficie2)
            .clickable(onClick = alTocar)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(texto, color = colores.texto, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
