package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.decidirEvento

// Handler that forwards the chosen decision for an approval request; approving a dangerous one
// asks for the fingerprint first (decidirEvento).
internal fun chatDecision(item: Item.Aprobacion, estado: AppState): (String) -> Unit =
    { d -> estado.lanzar { estado.decidirEvento(item.ev, d) } }
