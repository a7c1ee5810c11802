package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PuntoMarca(cli: String, conAnillo: Boolean = false, tamano: Dp = 10.dp) {
    val c = localColores.current; val m = c.marca(cli)
    if (conAnillo) Box(Modifier.size(tamano).anillo(m.color, true, 2.dp)) else Box(Modifier.size(tamano).clip(CircleShape).background(m.color))
}

@Composable
fun Chip(texto: String, onClick: (() -> Unit)? = null, fondo: Color? = null, punto: Color? = null, conBorde: Boolean = false) {
    val c = localColores.current
    // Radius 18.dp is half the 36.dp height, so the chip is a pill. The clip comes before
    // background and clickable so both the fill and the ripple stay rounded. The padding comes
    // last, so the click area covers the padded edges too.
    Row(
        modifier = Modifier
            .height(36.dp).clip(RoundedCornerShape(18.dp)).background(fondo ?: c.superficie2)
            .then(if (conBorde) Modifier.border(1.dp, c.linea, RoundedCornerShape(18.dp)) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The dot only shows when a color is given.
        if (punto != null) Box(Modifier.size(8.dp).clip(CircleShape).background(punto))
        Text(texto, color = c.texto, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
fun Segmentos(opciones: List<Pair<String, String>>, elegido: String, alElegir: (String) -> Unit) {
    val c = localColores.current
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(c.superficie2).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
    ) {
        // Each pair is a value and a label. Only the value is compared with elegido, so several
        // options with the same value all highlight, and no option highlights if none matches.
        opciones.forEach { (v, s) ->
            val on = v == elegido
            // weight(1f) splits the width equally. Radius 19.dp is half the 38.dp height.
            Box(
                modifier = Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(19.dp))
                    .background(if (on) c.superficie else Color.Transparent).clickable { alElegir(v) },
                contentAlignment = Alignment.Center,
            ) { Text(s, color = c.texto, fontSize = 13.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1) }
        }
    }
}
