/*
 * Deletes the webhook on the server and, only if that call returns, removes every list entry that
 * shares its id.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.WebhookInfo

internal suspend fun borrarWebhook(
    estado: AppState,
    w: WebhookInfo,
    webhooks: SnapshotStateList<WebhookInfo>,
) {
    estado.api.borrarWebhook(w.id)
    webhooks.removeAll { it.id == w.id }
}
