package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.AvisoGuardian

// ---------- Guardían ----------

@Composable
internal fun LazyItemScope.GuardianItem(items: List<AvisoGuardian>, index: Int, c: Colores, ahora: Long, estado: AppState) {
    val item = items[index]
    // Keyed on item and state so the click action is kept across recompositions. Cards without a
    // chatId ignore taps.
    val onClick = remember(item, estado) { GuardianClickAction(item, estado) }
    Tarjeta(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = item.chatId != null, onClick = onClick),
        cuerpo = GuardianCardContent(item, c, ahora)
    )
}
