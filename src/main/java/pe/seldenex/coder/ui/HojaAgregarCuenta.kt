/*
 * Sheet that collects a platform, an optional name and an optional server, then asks the host to
 * create a coding account. On success, the account is added to estado.cuentas, which makes the
 * settings screen reload usage. The sheet then closes and creada receives the account. An ApiError
 * is shown instead, and the sheet stays open.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import pe.seldenex.coder.data.AccountInfo
import pe.seldenex.coder.data.ApiError
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Plataformas

/** Nueva cuenta de coding en el servidor elegido; al crearse pasa a [creada] para iniciar su login. */
@Composable
internal fun HojaAgregarCuenta(estado: AppState, cerrar: () -> Unit, creada: (AccountInfo) -> Unit) {
    val plataforma = remember { mutableStateOf(Plataformas.CLAUDE) }
    val nombre = remember { mutableStateOf("") }
    // null means no server was chosen.
    val nodo = remember { mutableStateOf<String?>(null) }

    HojaCoder("Nueva cuenta", cerrar) {
        Segmentos(
            Plataformas.todas.sortedWith(OrdenPlataforma()).map { it to Plataformas.corto(it) },
            plataforma.value,
        ) { plataforma.value = it }
        CampoTexto(nombre.value, { nombre.value = it }, "Nombre (p. ej. Max personal)")
        ElegirServidorCuenta(estado, nodo.value) { nodo.value = it }
        BotonPrincipal("Agregar y conectar", Modifier.fillMaxWidth(), alTocar = {
            estado.lanzar {
                try {
                    // Sin nombre, el host le pone uno; sin servidor elegido va al principal.
                    val cuenta = estado.api.crearCuenta(plataforma.value, nombre.value.trim().ifBlank { null }, nodo.value)
                    // The order matters: add, close, then creada, so the caller opens the login
                    // sheet after this sheet is gone. Only ApiError is caught here.
                    estado.cuentas.add(cuenta)
                    cerrar()
                    creada(cuenta)
                } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo crear la cuenta.") }
            }
        })
    }
}
