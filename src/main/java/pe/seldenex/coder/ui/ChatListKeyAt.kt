/*
 * Wraps a key function over chats so it can be called by list index.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

private class ChatListKeyAt(
    private val key: (ChatView) -> Any,
    private val items: List<ChatView>,
) : (Int) -> Any {
    override fun invoke(indice: Int): Any = key(items[indice])
}
