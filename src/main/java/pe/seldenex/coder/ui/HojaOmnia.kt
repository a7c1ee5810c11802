package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.ApiError
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.OmniaInfo

/** Token de OMNIA de la persona: [tipo] "mcp" para el MCP de OMNIA, "git" para OMNIA Git. */
@Composable
internal fun HojaOmnia(estado: AppState, tipo: String, omnia: MutableState<OmniaInfo?>, cerrar: () -> Unit) {
    val c = LocalColores.current
    val token = remember { mutableStateOf("") }
    val mcp = tipo == "mcp"

    HojaCoder(if (mcp) "MCP de OMNIA" else "OMNIA Git", cerrar) {
        Text(
            if (mcp) "Tu token del MCP de OMNIA. Llega a Claude, Codex y Antigravity en tus chats."
            else "Tu token de OMNIA Git, para clonar y empujar tus repos.",
            color = c.texto, fontSize = 14.sp, lineHeight = 20.sp,
        )
        CampoTexto(token.value, { token.value = it }, "Token", password = true)
        BotonPrincipal("Guardar", Modifier.fillMaxWidth(), habilitado = token.value.isNotBlank(), alTocar = {
            val t = token.value.trim()
            estado.lanzar {
                try {
                    omnia.value = estado.api.guardarOmnia(if (mcp) t else null, if (mcp) null else t)
                    estado.avisar("Token guardado")
                    cerrar()
                } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo guardar el token.") }
            }
        })
    }
}
