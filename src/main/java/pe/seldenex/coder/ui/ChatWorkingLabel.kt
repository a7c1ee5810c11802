/*
 * Shows a dimmed 13sp status line saying the chat's platform is working, using the short platform
 * name rather than the full one in the account hint.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Plataformas

@Composable
internal fun LazyItemScope.ChatWorkingLabel(chat: ChatView, colores: Colores) {
    val nombre = Plataformas.corto(chat.cli)
    Text("$nombre está trabajando…", color = colores.tenue, fontSize = 13.sp)
}
