package pe.seldenex.coder.ui

import kotlinx.serialization.json.put
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.ModeInfo
import pe.seldenex.coder.platform.Plataforma

// Cambiar el modo pide huella solo si el modo es peligroso y hay huella disponible.
internal suspend fun confirmarModo(modo: ModeInfo, estado: AppState, chat: ChatView) {
  // Without fingerprint hardware a dangerous mode is applied with no prompt; a refused fingerprint
  // returns before any edit.
  if (modo.danger && Plataforma.huellaDisponible) {
    if (!Plataforma.pedirHuella("Modo ${modo.label}", "Este modo ejecuta sin pedir permiso")) return
  }
  hojaModoEditar(estado, chat) { put("mode", modo.id) }
}
