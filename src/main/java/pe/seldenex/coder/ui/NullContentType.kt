package pe.seldenex.coder.ui

// Devuelve siempre null como tipo de contenido de cada fila.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every row gets the same null type, so no row is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
