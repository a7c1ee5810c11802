package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.ApiError
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.TeamInfo

/** Personas con acceso: los administradores, las invitadas (que se pueden quitar) y agregar otra. */
@Composable
internal fun HojaEquipo(estado: AppState, equipo: MutableState<TeamInfo?>, cerrar: () -> Unit) {
    val c = LocalColores.current
    val email = remember { mutableStateOf("") }

    HojaCoder("Equipo", cerrar) {
        equipo.value?.admins?.forEach { Text("$it · administrador", color = c.texto, fontSize = 14.sp) }
        equipo.value?.allowed?.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(p.email, color = c.texto, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Enlace("Quitar", color = c.error, alTocar = {
                    estado.lanzar {
                        try {
                            estado.api.quitarDelEquipo(p.email)
                            equipo.value = estado.api.equipo()
                        } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo quitar.") }
                    }
                })
            }
        }
        CampoTexto(email.value, { email.value = it }, "correo@empresa.com", tipoTeclado = KeyboardType.Email)
        BotonPrincipal("Agregar", Modifier.fillMaxWidth(), habilitado = email.value.isNotBlank(), alTocar = {
            val e = email.value.trim()
            estado.lanzar {
                try {
                    hojaEquipoAgregar(estado, e) { equipo.value = it }
                    email.value = ""
                } catch (ex: ApiError) { estado.avisar(ex.message ?: "No se pudo agregar.") }
            }
        })
    }
}
