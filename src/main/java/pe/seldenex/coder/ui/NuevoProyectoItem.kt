/*
 * Draws a tappable pill-shaped button that sets the shared flag to true when clicked, so any code
 * that observes that state can react. The button never sets the flag back to false.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class NuevoProyectoItem(
    private val c: Colores,
    private val nuevoProyecto: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Modifier order matters here: the outer padding sits outside the clipped border and the
        // click area, the clip keeps the click ripple within the rounded shape, and the inner
        // padding spaces the content inside the border.
        val modificador = Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, c.linea, RoundedCornerShape(18.dp))
            .clickable { nuevoProyecto.value = true }
            .padding(horizontal = 14.dp, vertical = 9.dp)
        Row(
            modifier = modificador,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description makes accessibility services skip the icon, so only the
            // text next to it is read out.
            Icon(
                Icons.Default.Add,
                null,
                tint = c.texto,
                modifier = Modifier.size(16.dp),
            )
            // Gives a fixed gap between icon and label, because the row's Start arrangement adds
            // no spacing of its own.
            Spacer(Modifier.width(6.dp))
            Text("Nuevo proyecto", color = c.texto, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
