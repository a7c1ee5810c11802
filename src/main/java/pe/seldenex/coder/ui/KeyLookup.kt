package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

// Maps a list index to the key of the item at that index.
private class KeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<ChatView>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException; nothing checks bounds here.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
