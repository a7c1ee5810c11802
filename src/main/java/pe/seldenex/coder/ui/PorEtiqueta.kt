package pe.seldenex.coder.ui

import pe.seldenex.coder.data.UsageItem

/**
 * Keeps the wrapped comparator's order and breaks only its ties by label.
 */
class PorEtiqueta(private val anterior: Comparator<UsageItem>) : Comparator<UsageItem> {
    override fun compare(a: UsageItem, b: UsageItem): Int {
        val c = anterior.compare(a, b)
        return if (c != 0) c else compareValues(a.label, b.label)
    }
}
