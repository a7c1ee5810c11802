/*
 * Shows one pill for each (id, label) option, selected when id equals chat.model. A tap sends that
 * id as the "model" field through hojaModoEditar.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView

/** Píldoras de modelo del chat; "default" se muestra como automático. */
@Composable
internal fun FlowRowScope.ModelosPildoras(opciones: List<Pair<String, String>>, chat: ChatView, estado: AppState) {
  for ((id, rotulo) in opciones) {
    val sel = id == chat.model
    val auto = id == "default"
    // Keyed on estado, chat and id, so a new chat rebuilds the tap lambda.
    val tocar = remember(estado, chat, id) { { hojaModoEditar(estado, chat) { put("model", id) }; Unit } }
    PildoraModelo(rotulo, sel, auto, tocar)
  }
}
