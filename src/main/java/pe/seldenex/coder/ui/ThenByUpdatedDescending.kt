/*
 * Comparator that applies the base ordering first and breaks its ties by updatedAt, newest first.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.ChatView

internal class ThenByUpdatedDescending(
    private val base: Comparator<ChatView>,
) : Comparator<ChatView> {
    override fun compare(first: ChatView, second: ChatView): Int {
        val c = base.compare(first, second)
        if (c == 0) {
            // The arguments are swapped so that the larger updatedAt sorts earlier.
            return compareValues(second.updatedAt, first.updatedAt)
        }
        return c
    }
}
