package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Plataformas

/**
 * Inicio de sesión de una cuenta: el enlace y el código que manda el host (estado.logins), el código
 * pegado o "Ya inicié sesión", y cancelar. Codex muestra un código para escribir en la web; las
 * demás piden pegar el que da la web.
 */
@Composable
internal fun HojaLogin(estado: AppState, cuentaId: String, cerrar: () -> Unit) {
    val colores = LocalColores.current
    val curso = estado.logins[cuentaId]
    val cli = estado.cuentas.firstOrNull { it.id == cuentaId }?.platform ?: Plataformas.CLAUDE
    val codigo = remember { mutableStateOf("") }
    val enviado = remember { mutableStateOf(false) }
    // La salida que el host ya tenía antes de abrir la hoja se pide una vez.
    LaunchedEffect(curso) { if (curso != null) estado.lanzar { hojaLoginEstado(estado, cuentaId, curso) } }

    HojaCoder("Conectar ${Plataformas.corto(cli)}", cerrar) {
        if (curso?.estado == "ready") {
            Text("Cuenta conectada: los chats ya pueden usarla.", color = colores.texto, fontSize = 15.sp)
            BotonPrincipal("Listo", Modifier.fillMaxWidth(), alTocar = cerrar)
        } else {
            HojaLoginEnlace(curso?.url, cli, colores.marca(cli), colores)
            if (cli == Plataformas.CODEX) {
                HojaLoginCodigo(curso?.let { codigoWeb(it.salida) }, colores)
                HojaLoginBotonesFila(codigo, estado, cuentaId, enviado)
            } else {
                HojaLoginCodigoFila(estado, cuentaId, codigo, enviado, curso?.error)
            }
            curso?.error?.let { Text(it, color = colores.error, fontSize = 13.sp) }
            Enlace("Cancelar", color = colores.error, alTocar = {
                estado.lanzar { cancelarLogin(estado, cuentaId); cerrar() }
            })
        }
    }
}

/** El último código de la salida del login con la forma "ABCD-1234", o null si aún no llega. */
private fun codigoWeb(salida: String): String? =
    Regex("\\b[A-Z0-9]{4,}-[A-Z0-9]{4,}\\b").findAll(salida).lastOrNull()?.value

internal fun codigoLogin(estado: MutableState<String>): String = estado.value

internal fun setCodigoLogin(estado: MutableState<String>, valor: String) { estado.value = valor }

internal fun enviadoLogin(estado: MutableState<Boolean>): Boolean = estado.value

internal fun setEnviadoLogin(estado: MutableState<Boolean>, valor: Boolean) { estado.value = valor }
