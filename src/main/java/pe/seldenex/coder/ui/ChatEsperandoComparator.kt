package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

// Chats that are waiting come first.
internal class ChatEsperandoComparator :
    Comparator<ChatView> {
    override fun compare(first: ChatView, second: ChatView): Int {
        // Arguments are swapped, so true sorts before false.
        return compareValues(second.esperando, first.esperando)
    }
}
