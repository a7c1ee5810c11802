/*
 * Key function that returns null for every item, whatever its argument.
 */
package pe.seldenex.coder.ui

private object ScopedNullKeyFunction : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
