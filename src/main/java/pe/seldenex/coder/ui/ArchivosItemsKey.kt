package pe.seldenex.coder.ui

/** Aplica la función de clave a la fila de la posición dada. */
private class ArchivosItemsKey(
    private val clave: (Any?) -> Any?,
    private val filas: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside filas throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = clave(filas[index])
}
