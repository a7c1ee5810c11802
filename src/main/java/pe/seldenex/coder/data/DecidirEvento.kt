package pe.seldenex.coder.data

import pe.seldenex.coder.platform.Plataforma

/** Envía la decisión tomada sobre el evento; aprobar una acción peligrosa pide huella antes. */
internal suspend fun AppState.decidirEvento(ev: Ev, decision: String) {
    // An event without an id is dropped and no decision is sent.
    val eventId = ev.id ?: return
        // solo aprobar pide huella; rechazar es inmediato y sin prompt nativo.
        if (decision != "deny" && ev.danger && Plataforma.huellaDisponible) {
            val ok = Plataforma.pedirHuella(
                    "Aprobar acción",
                    ev.summary ?: "Acción que requiere permiso",
            )
            // A failed or cancelled fingerprint sends no decision.
            if (!ok) return
        }
        try {
            api.decidir(eventId, decision)
        } catch (e: Exception) {
            // Send errors become a notice and are never rethrown.
            avisar(e.message ?: "No se pudo")
        }
}
