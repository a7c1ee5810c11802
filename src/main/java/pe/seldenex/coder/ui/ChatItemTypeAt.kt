/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package pe.seldenex.coder.ui

internal class ChatItemTypeAt(
    private val tipos: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? = tipos(items[indice])
}
