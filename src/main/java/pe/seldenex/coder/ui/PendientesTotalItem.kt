/*
 * Renders the header of the pending summary: the open total, how long ago the summary was
 * refreshed relative to the caller's ahora timestamp, and a link that reloads it. The link hands
 * estado, cargando, filtro and datos straight to cargarPendientes with a true flag, so this item
 * keeps no state of its own.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.PorteroResumen
import pe.seldenex.coder.data.haceCuanto

@Composable
internal fun LazyItemScope.PendientesTotalItem(
    resumen: PorteroResumen,
    colores: Colores,
    ahora: Long,
    estado: AppState,
    cargando: MutableState<Boolean>,
    filtro: MutableState<String>,
    datos: MutableState<PorteroResumen?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "${resumen.total} pendientes abiertos",
            color = colores.texto,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        // The age text depends on ahora, so it only changes when the caller recomposes with a
        // newer timestamp.
        Text(
            "Actualizado ${haceCuanto(resumen.actualizado, ahora)} · ",
            color = colores.tenue,
            fontSize = 12.sp
        )
        // Forces a reload of the pending summary
        Enlace("Actualizar ahora", color = colores.texto) { cargarPendientes(estado, cargando, filtro, datos, true) }
    }
}
