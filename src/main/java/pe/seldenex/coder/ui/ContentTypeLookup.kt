package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

// Maps a list index to the content type of the item at that index.
private class ContentTypeLookup(
    private val contentType: Function1<Any?, Any>,
    private val items: List<ChatView>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws; the list must match the requested indices.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
