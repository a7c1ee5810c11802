package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

// Maps a list index to the content type of the item at that index.
private class ScopedContentTypeLookup(
    private val contentType: Function1<Any?, Any>,
    private val items: List<ChatView>,
) : Function1<Int, Any?> {
    /**
     * The index must be valid for items; out-of-range values throw before contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
