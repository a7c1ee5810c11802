package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

// Maps a list index to the key of the item at that index.
private class LazyKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<ChatView>,
) : Function1<Int, Any?> {
    /**
     * No bounds check: an index past the end of items throws.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
