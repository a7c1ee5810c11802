/*
 * Suspending helper that asks the API to stop the given chat.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.AppState

internal suspend fun detenerChat(estado: AppState, chatId: String) {
    estado.api.detener(chatId)
}
