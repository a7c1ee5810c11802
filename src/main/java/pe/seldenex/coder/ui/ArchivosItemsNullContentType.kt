package pe.seldenex.coder.ui

/** Valor por defecto de cada fila: siempre `null`. */
internal object ArchivosItemsNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every row gets null.
     */
    override fun invoke(ignored: Any?): Any? = null
}
