package pe.seldenex.coder.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recibe la decisión de una notificación ("Permitir" / "Rechazar") y se la
 * pasa a [AppState.decidirDesdeAviso].
 */
class ReceptorAccion : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // If any extra is missing, the broadcast is ignored and the notification stays.
        val chatId = intent.getStringExtra(Avisos.EXTRA_CHAT) ?: return
        val aprobacionId = intent.getStringExtra("aprobacion") ?: return
        val decision = intent.getStringExtra("decision") ?: return
        // Se va de la barra en cuanto se toca, llegue o no a responder nadie.
        Avisos.quitar(context, chatId)
        // Keeps the receiver alive past onReceive. The callback must call finish() exactly once,
        // or the broadcast times out.
        val pendiente = goAsync()
        PuenteAndroid.estado(context).decidirDesdeAviso(chatId, aprobacionId, decision) {
            pendiente.finish()
        }
    }
}
