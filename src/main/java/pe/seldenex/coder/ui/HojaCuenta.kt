package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.ApiError
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Plataformas

/** Detalle de una cuenta lista: su servidor, liberar el límite, volver a iniciar sesión y borrarla. */
@Composable
internal fun HojaCuenta(estado: AppState, cuentaId: String, cerrar: () -> Unit, reconectar: (String) -> Unit) {
    val c = LocalColores.current
    val cuenta = estado.cuentas.firstOrNull { it.id == cuentaId } ?: return
    // Tras cada cambio se recarga la lista de cuentas de AppState.
    fun accion(bloque: suspend () -> Unit) = estado.lanzar {
        try { bloque(); val lista = estado.api.cuentas(); estado.cuentas.clear(); estado.cuentas.addAll(lista) }
        catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo cambiar la cuenta.") }
    }

    HojaCoder(cuenta.label.ifBlank { Plataformas.nombre(cuenta.platform) }, cerrar) {
        Text(Plataformas.nombre(cuenta.platform) + (cuenta.lastError?.let { " · $it" } ?: ""), color = c.tenue, fontSize = 13.sp)
        ElegirServidorCuenta(estado, cuenta.nodeId, actual = cuenta.nodeId, autoElegir = false) { nodo ->
            accion { estado.api.moverCuenta(cuenta.id, nodo) }
        }
        if (cuenta.limitedUntil != null) {
            BotonSecundario("Liberar límite", Modifier.fillMaxWidth()) { accion { estado.api.liberarLimite(cuenta.id) } }
        }
        BotonSecundario("Volver a iniciar sesión", Modifier.fillMaxWidth()) { cerrar(); reconectar(cuenta.id) }
        Enlace("Borrar cuenta", color = c.error, alTocar = {
            accion { estado.api.borrarCuenta(cuenta.id); cerrar() }
        })
    }
}
