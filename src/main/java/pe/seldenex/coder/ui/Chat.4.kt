package pe.seldenex.coder.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.Ev

/** Grupo de herramientas AGRUPADO: cabecera "resumen (+N −M) ⌄" (expande abajo). Al expandir, cada acción en su propia tarjeta. */
@Composable
private fun GrupoHerramientas(list: List<Ev>) {
    val c = LocalColores.current
    val exp = remember { mutableStateOf(false) }
    // A single running event is enough to show the spinner instead of the check mark for the whole
    // group.
    val ejecutando = list.any { it.status == "running" }
    // Null add or del counts count as zero, so adds of 3, null and 5 give a header of "+8".
    val (add, del) = list.fold(0 to 0) { (a, d), e -> (a + (e.add ?: 0)) to (d + (e.del ?: 0)) }
    // Animates the height change when the group opens or closes.
    Column(Modifier.animateContentSize()) {
        Row(
            modifier = Modifier
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(17.dp))
                .border(1.dp, c.linea, androidx.compose.foundation.shape.RoundedCornerShape(17.dp)).background(c.superficie)
                .clickable { exp.value = !exp.value }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (ejecutando) Box(anillo(Modifier.size(12.dp), c.tenue, true, 2.dp))
            else Icon(Icons.Default.Check, null, Modifier.size(14.dp), tint = c.tenue)
            Text(resumenHerramientas(list), color = c.tenue, fontSize = 13.sp)
            // Zero totals are hidden, so a group with no edits shows only the summary.
            if (add > 0) Text("+$add", color = c.sumaTexto, fontSize = 13.sp, fontFamily = fuenteCodigo)
            if (del > 0) Text("−$del", color = c.restaTexto, fontSize = 13.sp, fontFamily = fuenteCodigo)
            Icon(if (exp.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, Modifier.size(16.dp), tint = c.tenue)
        }
        if (exp.value) {
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                list.forEach { e ->
                    val sv = remember(e.seq) { mutableStateOf(false) } // salida colapsada (cerrada) por defecto; se abre al tocar
                    Tarjeta(Modifier.fillMaxWidth()) {
                        Column(Modifier.clickable { sv.value = !sv.value }.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A collapsed card clips the summary to 2 lines and an open one to
                                // 20, with an ellipsis in both cases.
                                Text(
                                    e.summary ?: e.name ?: "herramienta",
                                    modifier = Modifier.weight(1f),
                                    color = if (e.status == "error") c.error else c.texto,
                                    fontSize = 13.sp,
                                    fontFamily = if (e.cat == "run") fuenteCodigo else fuenteTexto,
                                    overflow = TextOverflow.Ellipsis, maxLines = if (sv.value) 20 else 2,
                                )
                                if ((e.add ?: 0) > 0) Text(" +${e.add}", color = c.sumaTexto, fontSize = 12.sp)
                                if ((e.del ?: 0) > 0) Text(" −${e.del}", color = c.restaTexto, fontSize = 12.sp)
                            }
                            // The isNullOrBlank check is what makes the e.output!! below non-null;
                            // blank output shows nothing even when the card is open.
                            if (sv.value && !e.output.isNullOrBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(e.output!!, color = c.tenue, fontSize = 12.sp, fontFamily = fuenteCodigo, lineHeight = 17.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
