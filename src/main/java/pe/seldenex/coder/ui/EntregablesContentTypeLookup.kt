package pe.seldenex.coder.ui

import pe.seldenex.coder.data.Entregable

/**
 * Same index rule as the key lookup: i must lie within items.
 */
internal class EntregablesContentTypeLookup(
    private val contentType: (Entregable) -> Any?,
    private val items: List<Entregable>,
) : (Int) -> Any? {
    // Traduce un índice al contentType del item en esa posición
    override fun invoke(i: Int): Any? = contentType(items[i])
}
