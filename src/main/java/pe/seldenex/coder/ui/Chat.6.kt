package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.Ev

// Approval card: shows the request, its status and the response buttons.
@Composable
fun TarjetaAprobacion(e: Ev, marcaNombre: String, onAprobar: (String) -> Unit) {
    val C = LocalColores.current
    val m = C.marca(marcaNombre)
    // Only the exact status "pending" counts as open; it drives the glow, the thicker
    // brand-coloured border and the buttons.
    val pendiente = e.status == "pending"
    // brillo sits before clip so its effect is not cut to the rounded shape; the later border and
    // padding are.
    Column(Modifier.fillMaxWidth()
        .brillo(pendiente, m.color, RoundedCornerShape(18.dp))
        .clip(RoundedCornerShape(18.dp))
        .background(C.superficie)
        .border(if (pendiente) 1.5.dp else 1.dp,
            if (pendiente) m.color else C.linea, RoundedCornerShape(18.dp))
        .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(m.color))
            // Any status other than the three listed, including unknown ones, reads as expired.
            Text(when (e.status) {
                "pending" -> "Necesita tu aprobación" + if (e.danger) " · pide huella" else ""
                "allowed" -> "Aprobado"
                "denied" -> "Rechazado"
                else -> "Venció sin respuesta"
            }, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = C.texto)
            // The weighted spacer pushes the tool name to the row's right edge.
            Spacer(Modifier.weight(1f))
            Text(e.tool ?: "", fontSize = 12.sp, color = C.tenue)
        }
        // A null summary or tool shows as empty text.
        Text(e.summary ?: "",
            fontFamily = FuenteCodigo, fontSize = 13.sp, color = C.texto,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(C.superficie2).padding(10.dp, 8.dp))
        // Botones solo si sigue pendiente.
        if (pendiente) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onAprobar gets one of "deny", "always" or "allow"; only "allow" uses the brand
                // colour.
                BotonAprobar("No", Modifier.weight(1f), C.superficie, C.texto, true) {
                    onAprobar("deny") }
                BotonAprobar("Siempre aquí", Modifier.weight(1f), C.superficie, C.texto, true) {
                    onAprobar("always") }
                BotonAprobar("Sí, ejecutar", Modifier.weight(1f), m.color, sobreMarca) {
                    onAprobar("allow") }
            }
        }
    }
}
