/*
 * Builds the settings section titled "App". Tapping the version row asks the API for the latest
 * release inside estado.lanzar, and tapping the other row signs out while showing the account
 * email.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.platform.Plataforma

internal class AjustesAppSection(private val estado: AppState) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Seccion(titulo = "App") {
            FilaOpcion(
                texto = "Versión ${Plataforma.versionNombre}",
                detalle = "Buscar actualización",
                onClick = {
                    estado.lanzar {
                        val info = estado.api.ultimaVersion()
                        // Only a strictly higher versionCode counts as an update: a server code of
                        // 12 against a local 11 sets nuevaVersion, while 11, 10 or a null answer
                        // shows the notice instead.
                        if (info != null && info.versionCode > Plataforma.versionCodigo) estado.nuevaVersion = info else estado.avisar("Tienes la última versión")
                    }
                },
            )
            Separador()
            // With no user loaded, the detail falls back to an empty text.
            FilaOpcion(
                texto = "Cerrar sesión",
                detalle = estado.me?.user?.email ?: "",
                onClick = { estado.salir() },
            )
        }
    }
}
