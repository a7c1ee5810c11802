package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.ModeInfo
import pe.seldenex.coder.platform.Plataforma

// Selección de Modo en la hoja de crear: valor local + huella si es peligroso.
internal suspend fun confirmarModoNuevo(op: ModeInfo, md: MutableState<String>, cambiar: (String, String, String, String) -> Unit, x: MutableState<String>, mo: MutableState<String>, cu: MutableState<String?>) {
  if (op.danger && Plataforma.huellaDisponible) {
    // A cancelled or failed fingerprint returns here, leaving md unchanged.
    if (!Plataforma.pedirHuella("Modo ${op.label}", "Este modo ejecuta sin pedir permiso")) return
  }
  // md must be set before applying, because the apply step reads the mode from md.
  hojaModoNuevoSetMd(md, op.id)
  hojaModoNuevoAplicar(cambiar, x, md, mo, cu)
}
