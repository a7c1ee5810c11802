/*
 * Renders the "Por tipo" section of a pending summary as one tappable row per type, each showing
 * its name, a bar scaled against the largest count and the count itself. Tapping a row writes its
 * tipo into the shared tipoSeleccionado state, or clears it when that tipo is already chosen, and
 * the same state decides which name is drawn bold.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pe.seldenex.coder.data.PorteroResumen

@Composable
internal fun LazyItemScope.PendientesTipoItem(
    resumen: PorteroResumen,
    tipoSeleccionado: MutableState<String?>,
    colores: Colores,
) {
    Seccion("Por tipo") {
        Column(verticalArrangement = Arrangement.Top) {
            resumen.tipos.forEachIndexed { indice, fila ->
                if (indice > 0) Separador()
                // Computed inside the loop, so an empty list never reaches maxOf; coerceAtLeast(1)
                // avoids dividing by zero when every count is 0. With counts 3 and 6, maximo is 6
                // and the fractions are 0.5 and 1.0.
                val maximo = resumen.tipos.maxOf { it.n }.coerceAtLeast(1)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Selecting the active type again clears the filter
                            tipoSeleccionado.value =
                                if (tipoSeleccionado.value == fila.tipo) null else fila.tipo
                        }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The fixed 170.dp width with a one-line ellipsis keeps every bar starting at
                    // the same horizontal position, even for long names.
                    Text(
                        fila.nombre,
                        color = colores.texto,
                        fontSize = 14.sp,
                        fontWeight = if (tipoSeleccionado.value == fila.tipo) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.width(170.dp)
                    )
                    // The bar takes the weighted remaining width, and the "uncommitted_change"
                    // type alone uses the espera colour instead of acento.
                    Barra(
                        fila.n.toFloat() / maximo,
                        if (fila.tipo == "uncommitted_change") colores.espera else colores.acento,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(fila.n.toString(), color = colores.tenue, fontSize = 13.sp)
                }
            }
        }
    }
}
