/*
 * Creates a webhook from the form's trimmed name and its optional project id, closes the form, and
 * then passes the server's result to creado.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.WebhookInfo

internal suspend fun crearWebhook(
    estado: AppState,
    cerrar: () -> Unit,
    creado: (WebhookInfo) -> Unit,
    nombre: MutableState<String>,
    proyectoId: MutableState<String?>,
) {
    val w = estado.api.crearWebhook(nombre.value.trim(), proyectoId.value)
    cerrar()
    creado(w)
}
