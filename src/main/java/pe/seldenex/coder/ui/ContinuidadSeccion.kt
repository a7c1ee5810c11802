/*
 * Renders the "Continuidad" settings section as two toggles and a percentage picker, all read from
 * the shared ajustes state. Each change builds a new Settings by copying the current value with
 * one field replaced. It then hands that Settings to guardar, which updates ajustes at once and
 * persists it through estado.api inside estado.lanzar. Because every copy starts from
 * ajustes.value at the moment of the change, earlier edits to other fields are kept rather than
 * overwritten.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Settings

internal class ContinuidadSeccion(
    private val estado: AppState,
    private val ajustes: MutableState<Settings>,
    private val colores: Colores,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Seccion("Continuidad") {
            FilaInterruptor(
                "Cambiar de cuenta sola",
                "Al agotarse la cuota, sigue con otra cuenta de la misma plataforma",
                ajustes.value.autoSwitch,
            ) { v -> guardar(estado, ajustes, ajustes.value.copy(autoSwitch = v)) }
            Separador()
            FilaInterruptor(
                "Esperar si todo se agota",
                "Encola el mensaje y lo retoma solo cuando se reinicie la cuota",
                ajustes.value.queueWhenExhausted,
            ) { v -> guardar(estado, ajustes, ajustes.value.copy(queueWhenExhausted = v)) }
            Separador()
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text("Renovar la sesión", color = colores.texto, fontSize = 15.sp)
                Text(
                    "Al ${ajustes.value.relevoAtPct.toInt()} % de contexto, sin perder nada",
                    color = colores.tenue, fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                Segmentos(
                    opciones = listOf(50, 60, 70, 80, 90).map { it.toString() to "$it %" },
                    elegido = ajustes.value.relevoAtPct.toInt().toString(),
                ) { v ->
                    guardar(estado, ajustes, ajustes.value.copy(relevoAtPct = v.toDouble()))
                }
            }
        }
    }
}

/**
 * Muestra el cambio al instante y lo guarda en el host; estado.me se queda con el último cambio
 * (no con la respuesta, que puede llegar después de la de un cambio posterior).
 */
private fun guardar(estado: AppState, ajustes: MutableState<Settings>, nuevo: Settings) {
    ajustes.value = nuevo
    estado.lanzar {
        estado.api.guardarAjustes(nuevo)
        // If estado.me is null it stays null, and the saved settings are only kept in ajustes.
        estado.me = estado.me?.copy(settings = ajustes.value)
    }
}
