package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.Ev

// Centered notice chip for an event; "error" events get the warning icon and error colors.
@Composable
private fun Aviso(ev: Ev) {
    val c = localColores.current
    // A null text still renders the chip, with an empty first line beside the icon.
    val source = ev.text ?: ""
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The inner row wraps its content, so the outer full-width row can center it.
        Row(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (ev.level == "error") c.error.copy(alpha = 0.12f) else c.superficie2
                )
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the exact level "error" gets the warning look; any other value, including null
            // or a different case, falls back to the neutral refresh icon.
            val icon = if (ev.level == "error") Icons.Filled.Warning else Icons.Filled.Autorenew

            val tint = if (ev.level == "error") c.error else c.tenue
            Icon(icon, null, Modifier.size(14.dp), tint = tint)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(source, color = tint, fontSize = 12.sp)
                // The second line appears only when detail is non-null; an empty string still adds
                // it.
                ev.detail?.let { det -> Text(det, color = c.tenue, fontSize = 11.sp) }
            }
        }
    }
}
