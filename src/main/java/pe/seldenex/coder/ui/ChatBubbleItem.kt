/*
 * Draws a chat as a titled 36dp bubble whose click handler does nothing.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pe.seldenex.coder.data.ChatView

@Composable
private fun LazyItemScope.ChatBubbleItem(chat: ChatView) =
    BurbujaChat(chat, 36.dp, mostrarTitulo = true) { }
