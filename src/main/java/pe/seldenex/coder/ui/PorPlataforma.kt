package pe.seldenex.coder.ui

import pe.seldenex.coder.data.Plataformas
import pe.seldenex.coder.data.UsageItem

/**
 * Orders items by their platform's index in Plataformas.todas, so a platform missing from it gets
 * index -1 and sorts first.
 */
class PorPlataforma : Comparator<UsageItem> {
    override fun compare(a: UsageItem, b: UsageItem): Int =
        compareValues(Plataformas.todas.indexOf(a.platform), Plataformas.todas.indexOf(b.platform))
}
