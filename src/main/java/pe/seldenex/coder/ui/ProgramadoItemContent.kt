/*
 * Draws one scheduled task as a Compose card. A clickable summary shows a status dot, the title, a
 * schedule line, the next and last run, and the latest run's summary. When ampliado is true it
 * adds the instruction, action links, a delete confirmation and the run history.
 * ProgramadoItemContent takes every input through its constructor, and invoke only reads them; its
 * one piece of local state is the confirmar flag. Each click goes to a callback built from the
 * shared estado, lista, abierto or cargar and remembered by its keys, and every relative time is
 * measured from the ahora passed in.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Programado
import pe.seldenex.coder.data.haceCuanto

/**
 * ampliado chooses between the collapsed and expanded layout, and ahora is the single reference
 * time for every "hace cuánto" and short date label.
 */
internal class ProgramadoItemContent(
    private val ampliado: Boolean,
    private val programado: Programado,
    private val abierto: MutableState<String?>,
    private val proyecto: String?,
    private val colores: Colores,
    private val ahora: Long,
    private val estado: AppState,
    private val lista: MutableList<Programado>,
    private val cargar: () -> Unit,
) {
    @Composable operator fun invoke() {
        // Because the flag is remembered, it survives recomposition but goes back to false if this
        // card leaves composition; it only controls whether the confirmation row is shown.
        var confirmar by remember { mutableStateOf(false) }
        Column {
            // Keying on ampliado and programado reuses one callback across recompositions; abierto
            // is not a key because the same MutableState object is handed in each time.
            val onClick = remember(ampliado, programado) { AlternarAbierto(ampliado, programado, abierto) }
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Status dot: paused, failed, running or ok
                    Box(
                        modifier = Modifier.size(8.dp).clip(CircleShape).background(
                            when {
                                // Order decides the colour. A paused task shows colores.linea even
                                // if its last state was "error", and any other ultimoEstado, null
                                // included, falls through to colores.ok.
                                !programado.activo -> colores.linea
                                programado.ultimoEstado == "error" -> colores.error
                                programado.ultimoEstado == "corriendo" -> colores.espera
                                else -> colores.ok
                            },
                        ),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        programado.titulo,
                        color = colores.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The chip appears only when creadoPor is exactly "ia".
                    if (programado.creadoPor == "ia") Chip("Creada por IA")
                }
                // listOfNotNull drops a null schedule text, proyecto or cli. For example, with no
                // project the line reads "<schedule> · <cli> · solo informa". The mode word is
                // always present, and any modo other than "actuar" reads "solo informa".
                val linea = listOfNotNull(
                    cuandoCorre(programado),
                    proyecto,
                    programado.cli,
                    if (programado.modo == "actuar") "puede cambiar" else "solo informa",
                ).joinToString(" · ")
                Text(linea, color = colores.tenue, fontSize = 12.sp)
                // Pausing wins over a pending proxima. The "· última" suffix is added only when
                // ultima is non-null, so an active task with proxima set and ultima null shows
                // just "Próxima <date>".
                val estadoCorto = when {
                    !programado.activo -> "En pausa" + (programado.ultima?.let { " · última ${haceCuanto(it, ahora)}" } ?: "")
                    programado.proxima != null ->
                        "Próxima ${fechaCorta(programado.proxima, ahora)}" +
                            (programado.ultima?.let { " · última ${haceCuanto(it, ahora)}" } ?: "")
                    else -> "Sin próxima corrida"
                }
                Text(estadoCorto, color = colores.tenue, fontSize = 12.sp)
                // Only the first entry of corridas is read as the latest run. A null or blank
                // resumen shows nothing, and the text is clipped to 2 lines collapsed or 10 lines
                // expanded.
                programado.corridas.firstOrNull()?.resumen?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it, color = colores.texto,
                        fontSize = 13.sp, lineHeight = 18.sp,
                        maxLines = if (ampliado) 10 else 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (ampliado) {
                Separador()
                Column(
                    Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(programado.instruccion, color = colores.texto, fontSize = 13.sp, lineHeight = 18.sp)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label follows activo, so after the toggle changes it and the card
                        // recomposes, the same link reads the opposite word.
                        val textoBoton = if (programado.activo) "Pausar" else "Reanudar"
                        val alternarActivo = remember(estado, lista, programado) { AlternarActivoProgramado(estado, programado, lista) }
                        Enlace(textoBoton, alTocar = alternarActivo)
                        val ejecutarAhora = remember(estado, programado, cargar) { EjecutarProgramado(estado, programado, cargar) }
                        Enlace("Ejecutar ahora", alTocar = ejecutarAhora)
                        // "Ver chat" is shown only when the task has a chatId, and its callback is
                        // keyed on that id.
                        programado.chatId?.let {
                            val verChat = remember(estado, it) { TareasIrChat(estado, it) }
                            Enlace("Ver chat", alTocar = verChat)
                        }
                        // Tapping here only raises confirmar; nothing is deleted until the button
                        // in the row below is pressed.
                        Enlace("Borrar", color = colores.error) { confirmar = true }
                    }
                    // Borrar asks first; only "Borrar tarea" deletes it.
                    if (confirmar) {
                        // The delete callback is built only while the confirmation row is visible.
                        // "Cancelar" just clears the flag.
                        val borrarTarea = remember(estado, programado, lista) { BorrarProgramado(estado, programado, lista) }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = borrarTarea) { Text("Borrar tarea", color = colores.peligro) }
                            TextButton(onClick = { confirmar = false }) { Text("Cancelar", color = colores.acento) }
                        }
                    }
                    if (programado.corridas.isNotEmpty()) {
                        Text("Historial", color = colores.tenue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        for (corrida in programado.corridas) {
                            val conChat = corrida.chatId != null
                            // A callback is built for every run, but the row's clickable is
                            // disabled when chatId is null, so it is never invoked for those rows.
                            val abrirCorrida = remember(corrida, estado) { AbrirChat(corrida, estado) }
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable(enabled = conChat, onClick = abrirCorrida),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The fixed 90dp width keeps the run summaries aligned in one
                                // column whatever the length of the time label.
                                Text(
                                    haceCuanto(corrida.inicio, ahora), color = colores.tenue,
                                    fontSize = 12.sp, modifier = Modifier.width(90.dp),
                                )
                                // "ok" maps to ✓ and "error" to ✕. Any other state, "corriendo" or
                                // unknown, gets the ellipsis mark.
                                val prefijo = when (corrida.estado) { "ok" -> "✓ "; "error" -> "✕ "; else -> "… " }
                                // With a null resumen the text is "corriendo" only for a running
                                // run; otherwise only the prefix is left, for example "✓ ".
                                Text(
                                    prefijo + (corrida.resumen ?: if (corrida.estado == "corriendo") "corriendo" else ""),
                                    color = if (corrida.estado == "error") colores.error else colores.texto,
                                    fontSize = 12.sp, modifier = Modifier.weight(1f),
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
