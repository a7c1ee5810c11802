package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

// Maps a list index to the key of the item at that index.
private class ScopedKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<ChatView>,
) : Function1<Int, Any?> {
    /**
     * Looks up items directly, so an out-of-range index throws rather than returning null.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
