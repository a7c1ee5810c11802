package pe.seldenex.coder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState

@Composable internal fun HojaLoginCodigoFila(
    estado: AppState, cuentaId: String, codigo: MutableState<String>,
    enviadoLogin: MutableState<Boolean>, problema: String?
) {
    val estado2 = estado
    val cuentaId2 = cuentaId
    val codigo2 = codigo
    val enviadoLogin2 = enviadoLogin
    val problema2 = problema
CampoTexto(
    codigoLogin(codigo2), { setCodigoLogin(codigo2, it) }, "Pega el código",
    password = true
)
// The label shows "Verificando…" only while sent with no problem, and a reported problem brings
// back "Conectar".
val enviandoLogin = enviadoLogin(enviadoLogin2) && problema2 == null
BotonPrincipal(
    if (enviandoLogin) "Verificando…" else "Conectar",
    habilitado = codigoLogin(codigo2).isNotBlank(),
    alTocar = { pegarCodigo(estado2, cuentaId2, codigo2, enviadoLogin2) }
)
}

private fun pegarCodigo(
    codigo: AppState, cuentaId: String, codigo2: MutableState<String>,
    enviadoLogin: MutableState<Boolean>
) {
    val codigoLogin = codigoLogin(codigo2).trim()
    // Strips inner whitespace too, so a pasted "ab 12\ncd" is sent as "ab12cd".
    val codigoLogin2 = codigoLogin.replace(Regex("\\s+"), "")
    setCodigoLogin(codigo2, "")
    setEnviadoLogin(enviadoLogin, true)
    codigo.lanzar { escribirLogin(codigo, cuentaId, codigoLogin2) }
}
