/*
 * Shows the account pills of the create sheet: first an "Automática" pill, selected while the
 * account state is null, then one pill for each account in suyas. Every tap first writes cu and
 * then passes cambiar and the x, md, mo and cu states to hojaModoNuevoAplicar.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pe.seldenex.coder.data.AccountInfo

// Cuentas de la plataforma: "Automática" (sin cuenta fija) o una cuenta concreta.
@Composable
internal fun FlowRowScope.CuentasModoNuevo(cambiar: (String, String, String, String) -> Unit, suyas: List<AccountInfo>, cu: MutableState<String?>, x: MutableState<String>, md: MutableState<String>, mo: MutableState<String>) {
  val auto = hojaModoNuevoCu(cu) == null
  val tocarAuto = remember(cambiar) { { hojaModoNuevoSetCu(cu, null); hojaModoNuevoAplicar(cambiar, x, md, mo, cu); Unit } }
  PildoraModelo("Automática", auto, true, tocarAuto)
  for (c in suyas) {
    // Status is checked first. A non-ready account reads " · sin sesión" even when limitedUntil is
    // set. A ready one with limitedUntil non-null reads " · agotada".
    val sufijo = if (c.status != "ready") " · sin sesión" else if (c.limitedUntil != null) " · agotada" else ""
    val sel = hojaModoNuevoCu(cu) == c.id
    // Solo una cuenta con sesión lista se puede elegir.
    val tocar = remember(c, cambiar) { { if (c.status == "ready") { hojaModoNuevoSetCu(cu, c.id); hojaModoNuevoAplicar(cambiar, x, md, mo, cu) }; Unit } }
    // A non-ready account still shows a pill, but tapping it changes nothing.
    PildoraModelo("${c.label}$sufijo", sel, false, tocar)
  }
}
