package pe.seldenex.coder.ui

import pe.seldenex.coder.data.Entregable

/**
 * Index i must lie within items, otherwise items[i] throws.
 */
internal class EntregablesKeyLookup(
    private val key: (Entregable) -> Any?,
    private val items: List<Entregable>,
) : (Int) -> Any? {
    // Traduce un índice al key del item en esa posición
    override fun invoke(i: Int): Any? = key(items[i])
}
