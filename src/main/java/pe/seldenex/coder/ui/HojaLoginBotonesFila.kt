/*
 * Renders the login sheet's code field and two buttons, reading and writing the code and sent-flag
 * states owned by the caller. "Ya inicié sesión" launches hojaLoginListo in the background.
 * "Enviar" is enabled only for a non-blank code; it trims the code, clears the field, marks it
 * sent and launches hojaLoginEscribir.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.seldenex.coder.data.AppState

@Composable internal fun HojaLoginBotonesFila(
    codigo: MutableState<String>, estado: AppState, cuentaId: String, enviado: MutableState<Boolean>) {
CampoTexto(
    codigoLogin(codigo), { setCodigoLogin(codigo, it) }, "Código",
    password = true
)
Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    BotonSecundario(
        "Ya inicié sesión", Modifier.weight(1f),
        alTocar = { estado.lanzar { hojaLoginListo(estado, cuentaId) } }
    )
    BotonPrincipal(
        "Enviar", Modifier.weight(1f),
        habilitado = codigoLogin(codigo).isNotBlank(),
        alTocar = { enviarCodigo(estado, codigo, cuentaId, enviado) }
    )
}
}

private fun enviarCodigo(
    estado: AppState, codigo: MutableState<String>,
    cuentaId: String, enviadoLogin: MutableState<Boolean>
) {
    // The trimmed code is kept in a local before the field is cleared, because the launched block
    // runs later and would otherwise read an empty code.
    val codigoRecortado = codigoLogin(codigo).trim()
    setCodigoLogin(codigo, "")
    setEnviadoLogin(enviadoLogin, true)
    estado.lanzar { hojaLoginEscribir(estado, cuentaId, codigoRecortado) }
}
