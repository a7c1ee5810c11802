/*
 * Renders effort pills in a flow row: a default pill plus one per level in info.efforts, each tap
 * giving hojaModoEditar a block that puts its level under "effort".
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.CliInfo

/** Píldoras de esfuerzo: "Normal" y los niveles que trae [info]. */
@Composable
internal fun FlowRowScope.Esfuerzo(
    chat: ChatView, estado: AppState, info: CliInfo?,
) {
    // Selected only while chat.effort is null; with a null info it is the only pill.
    PildoraModelo("Normal", chat.effort == null, bold = true) {
        hojaModoEditar(estado, chat) { put("effort", "") }
    }
    (info?.efforts ?: emptyList()).forEach { nivel ->
        PildoraModelo(
            nivel, chat.effort == nivel,
        ) {
            hojaModoEditar(estado, chat) { put("effort", nivel) }
        }
    }
}
