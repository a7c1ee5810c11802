package pe.seldenex.coder.ui

/** Aplica la función de tipo de contenido a la fila de la posición dada. */
internal class ArchivosItemsContentType(
    private val tipoContenido: (Any?) -> Any?,
    private val filas: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside filas throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = tipoContenido(filas[index])
}
