/*
 * Content-type function that returns null for any item it receives.
 */
package pe.seldenex.coder.ui

private object NullContentTypeFunction : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
