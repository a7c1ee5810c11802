package pe.seldenex.coder.ui

// Obtiene el tipo de contenido del elemento que ocupa la posición indicada.
internal class ProyectoTipoPorIndice(private val tipoContenido: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = tipoContenido(items[i])
}
