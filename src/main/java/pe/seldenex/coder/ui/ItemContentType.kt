/*
 * Adapts a function on each item into a lookup by list index.
 */
package pe.seldenex.coder.ui

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
