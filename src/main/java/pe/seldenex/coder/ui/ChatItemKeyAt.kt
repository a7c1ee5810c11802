/*
 * Turns a per-item key function into a lookup by list index.
 */
package pe.seldenex.coder.ui

internal class ChatItemKeyAt(
    private val claves: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(indice: Int): Any = claves(items[indice])
}
