package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import pe.seldenex.coder.data.AppState

/** Reglas comunes de las IAs (el "base" del harness del host), para leer y guardar. */
@Composable
internal fun HojaReglasComunes(estado: AppState, cerrar: () -> Unit) {
    val c = LocalColores.current
    val texto = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        estado.lanzar { texto.value = estado.api.harness()["base"]?.jsonPrimitive?.contentOrNull ?: "" }
    }

    HojaCoder("Reglas comunes de las IAs", cerrar) {
        Text(
            "Las siguen Claude, Codex y Antigravity en todos los chats, además de las reglas de cada proyecto.",
            color = c.tenue, fontSize = 13.sp, lineHeight = 18.sp,
        )
        val t = texto.value
        if (t == null) {
            Text("Cargando…", color = c.tenue, fontSize = 14.sp)
        } else {
            CampoTexto(t, { texto.value = it }, "Reglas", maxLines = 14)
            BotonPrincipal("Guardar", Modifier.fillMaxWidth(), alTocar = {
                estado.lanzar { hojaHarnessGuardar(estado, t, cerrar) }
            })
        }
    }
}
