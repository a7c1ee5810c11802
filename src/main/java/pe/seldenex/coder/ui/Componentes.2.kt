package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.ChatView

@Composable
fun BurbujaChat(
    chat: ChatView,
    tamano: Dp = 58.dp,
    compacto: Boolean = false,
    mostrarTitulo: Boolean = true,
    alTocar: () -> Unit
) {
    val colores = localColores.current
    val marca = colores.marca(chat.cli)
    // The column is 6 dp wider than the bubble, leaving 3 dp each side for the corner badges that
    // are offset past its edge.
    Column(
        modifier = Modifier
            .width(tamano + 6.dp)
            .clickable(onClick = alTocar),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(tamano),
            contentAlignment = Alignment.TopStart
        ) {
            // en reposo y sin pendientes, el anillo se atenua
            val necesita = chat.esperando || chat.status != "idle" || chat.pendingApprovals != 0
            // Only the idle case with nothing pending is dimmed to 0.55 alpha; the glow still uses
            // the full colour.
            val colorBase = if (necesita) marca.color else marca.color.copy(alpha = 0.55f)
            val grosor = if (compacto) 3.5.dp else 3.dp
            // brillo comes before clip so its 16 dp glow is drawn outside the circle instead of
            // being cut off by it.
            Box(
                modifier = Modifier.size(tamano)
                    .brillo(chat.esperando, marca.color, CircleShape, 16.dp)
                    .clip(CircleShape).background(colores.fondo)
                    .anillo(colorBase, chat.trabajando, grosor),
                contentAlignment = Alignment.Center
            ) {
                // Inner orb is 12 dp smaller than the bubble, leaving a 6 dp band each side for
                // the ring, e.g. 58 dp gives a 46 dp orb.
                Box(
                    // orbe del color de la marca: ring + orbe, dos tonos
                    modifier = Modifier.size(tamano - 12.dp).clip(CircleShape).background(marca.suave),
                    contentAlignment = Alignment.Center
                ) {
                    // Initials scale with the bubble at a quarter of its size, e.g. 58 dp gives
                    // 14.5 sp.
                    Text(
                        text = iniciales(chat.title),
                        color = colores.texto,
                        fontSize = (tamano.value / 4).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Waiting wins over the done tick, so at most one corner badge is shown.
            if (chat.esperando) {
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp)
                        .size(20.dp).clip(CircleShape).background(marca.color)
                        .border(2.dp, colores.fondo, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text("!", color = sobreMarca, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                }
            } else if (chat.status == "idle" && chat.lastKind == "assistant") {
                // se termino y la ultima respuesta es del asistente:
                // tic neutro, sin robarse la atencion.
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-3).dp)
                        .size(18.dp).clip(CircleShape).background(colores.texto)
                        .border(2.dp, colores.fondo, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Check, null, Modifier.size(10.dp), tint = colores.fondo)
                }
            }
        }
        // Without a title the spacer goes too, so no gap is left under the bubble.
        if (mostrarTitulo) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = chat.title,
                color = colores.texto,
                fontSize = 12.sp,
                fontWeight = if (chat.esperando) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
