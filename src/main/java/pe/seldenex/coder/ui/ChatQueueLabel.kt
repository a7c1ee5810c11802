/*
 * Shows a dimmed 13sp line with the chat's count of queued messages, using the neutral
 * "mensaje(s)" plural form.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.ChatView

@Composable
internal fun LazyItemScope.ChatQueueLabel(chat: ChatView, colores: Colores) =
    Text("${chat.queued} mensaje(s) en cola", color = colores.tenue, fontSize = 13.sp)
