/*
 * Turns a chat content-type function into a lookup by list index; an index outside the list
 * throws.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

private class ChatListTypeAt(
    private val contentType: (ChatView) -> Any?,
    private val items: List<ChatView>,
) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? = contentType(items[indice])
}
