/*
 * Renders a paste-code field and one connect button for a single account's login. Tapping the
 * button strips all whitespace from the code, clears the field, sets the sent flag and launches
 * escribirLogin. The label reads "Verificando…" while that flag is set and no problem is reported.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState

@Composable internal fun HojaLoginCodigoFila(
    estado: AppState, cuentaId: String, codigo: MutableState<String>,
    enviado: MutableState<Boolean>, problema: String?
) {
CampoTexto(
    codigoLogin(codigo), { setCodigoLogin(codigo, it) }, "Pega el código",
    password = true
)
val enviandoLogin = enviadoLogin(enviado) && problema == null
BotonPrincipal(
    if (enviandoLogin) "Verificando…" else "Conectar",
    habilitado = codigoLogin(codigo).isNotBlank(),
    alTocar = { pegarCodigo(estado, cuentaId, codigo, enviado) }
)
}

private fun pegarCodigo(
    estado: AppState, cuentaId: String, codigo: MutableState<String>,
    enviadoLogin: MutableState<Boolean>
) {
    val codigoRecortado = codigoLogin(codigo).trim()
    // Inner whitespace goes too, so a pasted "12 34\n56" is sent as "123456".
    val codigoLimpio = codigoRecortado.replace(Regex("\\s+"), "")
    setCodigoLogin(codigo, "")
    setEnviadoLogin(enviadoLogin, true)
    estado.lanzar { escribirLogin(estado, cuentaId, codigoLimpio) }
}
