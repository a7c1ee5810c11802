package pe.seldenex.coder.ui

import pe.seldenex.coder.data.Ev

/** Agrupa los eventos consecutivos tipo "tool" en un único ítem. */
private fun agrupar(eventos: List<Ev>): List<Item> {
    val out = mutableListOf<Item>()
    val pendientes = mutableListOf<Ev>()
    // Copies before clearing; otherwise the stored group would be emptied too.
    fun cerrar() { if (pendientes.isNotEmpty()) { out += Item.Herramientas(pendientes.toList()); pendientes.clear() } }
    // Unknown kinds are skipped without closing the group, so tool runs on both sides merge into
    // one item.
    for (ev in eventos) when (ev.kind) {
        "tool" -> pendientes += ev
        "user", "assistant" -> { cerrar(); out += Item.Mensaje(ev) }
        "approval" -> { cerrar(); out += Item.Aprobacion(ev) }
        "system" -> { cerrar(); out += Item.Aviso(ev) }
        else -> {}
    }
    // Flushes a trailing tool run.
    cerrar()
    return out
}

/** "Leyó 4 · editó 2 · ejecutó 1 · buscó 1" — resumen de un grupo de herramientas. */
private fun resumenHerramientas(lista: List<Ev>): String {
    val r = lista.count { it.cat == "read" }
    val e = lista.count { it.cat == "edit" }
    val x = lista.count { it.cat == "run" }
    val s = lista.count { it.cat == "search" || it.cat == "web" }
    val m = lista.count { it.cat == "memory" }
    // Other categories, e.g. 3 tools with one "read" give "Leyó 1 · 2 más"; empty input gives "".
    val otras = lista.size - r - e - x - s - m
    return listOfNotNull(
        r.takeIf { it > 0 }?.let { "leyó $it" },
        e.takeIf { it > 0 }?.let { "editó $it" },
        x.takeIf { it > 0 }?.let { "ejecutó $it" },
        s.takeIf { it > 0 }?.let { "buscó $it" },
        m.takeIf { it > 0 }?.let { "memoria $it" },
        otras.takeIf { it > 0 }?.let { "$it más" },
    ).joinToString(" · ").replaceFirstChar { it.uppercase() }
}
