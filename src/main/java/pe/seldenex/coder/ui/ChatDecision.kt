package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

// Handler that forwards the chosen decision for an approval request.
private fun chatDecision(item: Item.Aprobacion, estado: AppState): (String) -> Unit =
    { d -> estado.decidir(item.ev, d) }
