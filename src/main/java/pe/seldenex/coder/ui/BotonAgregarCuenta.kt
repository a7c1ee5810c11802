/*
 * Shows an action pill that sets the shared add-account flag to true.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable internal fun BotonAgregarCuenta(agregarCuenta: MutableState<Boolean>) {
    PildoraAccion("+ Cuenta", { agregarCuenta.value = true })
}
