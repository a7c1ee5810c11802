/*
 * Adapts a key function on each item into a lookup by list index.
 */
package pe.seldenex.coder.ui

class ItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
