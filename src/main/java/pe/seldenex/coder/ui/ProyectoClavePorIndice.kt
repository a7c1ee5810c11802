package pe.seldenex.coder.ui

// Obtiene la clave del elemento que ocupa la posición indicada.
internal class ProyectoClavePorIndice(private val clave: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(i: Int): Any? = clave(items[i])
}
