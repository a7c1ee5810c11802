/*
 * Builds the two system switch rows in settings, fingerprint lock and notifications with the app
 * closed, each reading a flag from AppState and sending changes to its setter.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.platform.Plataforma

@Composable
fun FilasAjustesSistema(estado: AppState) {
    Column {
        // The switch shows on only when both the saved flag and the platform's fingerprint
        // availability are true, so a phone without a fingerprint shows it off.
        FilaInterruptor(
            titulo = "Huella",
            detalle = if (Plataforma.huellaDisponible) {
                "Al abrir, al volver tras 5 min y para aprobar lo peligroso"
            } else {
                "Este teléfono no tiene huella configurada"
            },
            activo = estado.huellaActiva && Plataforma.huellaDisponible,
            cambiar = { estado.cambiarHuella(it) },
        )
        Separador()
        FilaInterruptor(
            titulo = "Avisos con la app cerrada",
            detalle = "Aprobaciones, chats que terminan y errores",
            activo = estado.avisosActivos,
            cambiar = { estado.cambiarAvisos(it) },
        )
    }
}
