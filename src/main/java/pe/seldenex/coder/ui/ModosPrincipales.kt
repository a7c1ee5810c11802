/*
 * Shows the create sheet's model pills from principales, then a trailing "Automático" pill that
 * stores "default" in mo. Every tap writes mo before calling hojaModoNuevoAplicar with the four
 * states.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Píldoras de modelo de la hoja de crear, más "Automático". */
@Composable
internal fun FlowRowScope.ModosPrincipales(principales: List<Pair<String, String>>, cambiar: (String, String, String, String) -> Unit, mo: MutableState<String>, x: MutableState<String>, md: MutableState<String>, cu: MutableState<String?>) {
  for ((id, rotulo) in principales) {
    val sel = id == hojaModoNuevoMo(mo)
    // The lambda captures the state holders, not their values, so keying on id and cambiar is
    // enough.
    val tocar = remember(id, cambiar) { { hojaModoNuevoSetMo(mo, id); hojaModoNuevoAplicar(cambiar, x, md, mo, cu); Unit } }
    PildoraModelo(rotulo, sel, false, tocar)
  }
  // If principales also holds "default", both that pill and "Automático" show as selected.
  val auto = hojaModoNuevoMo(mo) == "default"
  val tocarAuto = remember(cambiar) { { hojaModoNuevoSetMo(mo, "default"); hojaModoNuevoAplicar(cambiar, x, md, mo, cu); Unit } }
  PildoraModelo("Automático", auto, true, tocarAuto)
}
