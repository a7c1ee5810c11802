/*
 * Renders the Guardián content. GuardianItem hands off to SeccionesGuardian, and AvisoGuardianItem
 * draws one aviso from a list as a card. The card is clickable only when the aviso has a chatId,
 * and a click opens that chat through AppState. GuardianCardContent builds the card's text.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.AvisoGuardian
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.data.haceCuanto

class GuardianItem(private val estado: AppState) {
    @Composable
    fun LazyItemScope.Content() {
        // ── Guardián ──
        SeccionesGuardian(estado)
    }
}

// ---------- Guardían ----------

@Composable
internal fun LazyItemScope.AvisoGuardianItem(items: List<AvisoGuardian>, index: Int, c: Colores, ahora: Long, estado: AppState) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    // Keying remember on item and estado keeps the same click object across recompositions until
    // either one changes.
    val onClick = remember(item, estado) { GuardianClickAction(item, estado) }
    Tarjeta(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = item.chatId != null, onClick = onClick),
        contenido = { GuardianCardContent(item, c, ahora) }
    )
}

/** Abre el chat del aviso, si lo tiene. */
internal class GuardianClickAction(private val item: AvisoGuardian, private val estado: AppState) : () -> Unit {
    override fun invoke() {
        // This null check mirrors the enabled condition, so invoking the action on an aviso
        // without a chatId does nothing.
        item.chatId?.let { estado.ir(Pantalla.Chat(it)) }
    }
}

/** Cuerpo de la tarjeta: resuelto o alerta, su texto y de dónde viene. */
@Composable
internal fun GuardianCardContent(a: AvisoGuardian, colores: Colores, ahora: Long) {
    val ok = a.resuelto
    val antes = if (ok) "✓ " else "⚠ "
    // The subtitle is the age, then the type if it is not blank, then the project, then the chat
    // title on a new line. For example, tipo "build", no project and chatTitulo "X" give "<age> ·
    // build\n→ X".
    val sub = buildString {
        append(haceCuanto(a.fecha, ahora))
        if (a.tipo.isNotBlank()) append(" · ").append(a.tipo)
        a.proyecto?.let { append(" · ").append(it) }
        a.chatTitulo?.let { append("\n→ ").append(it) }
    }
    Row(
        Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f)) {
            // Resolved avisos get a check mark and normal text color. Unresolved ones get a
            // warning mark and the danger color.
            Text(antes + a.texto, color = if (ok) colores.texto else colores.peligro, fontWeight = FontWeight.Medium, fontSize = 14.sp)
            if (sub.isNotBlank()) Text(sub, color = colores.tenue, fontSize = 13.sp)
        }
    }
}
