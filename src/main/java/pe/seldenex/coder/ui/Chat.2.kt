package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.data.Plataformas
import pe.seldenex.coder.platform.Plataforma

// Conversación con una sesión: encabezado con título y proyecto, barra con los otros
// chats, los eventos agrupados y el compositor para responder.

@Composable
fun PantallaChat(estado: AppState, chatId: String) {
    val colores = LocalColores.current
    // Keyed on chatId so switching chats starts with an empty draft.
    var borrador by remember(chatId) { mutableStateOf("") }

    LaunchedEffect(chatId) { estado.cargarChat(chatId) }

    val chat = estado.chats.firstOrNull { it.id == chatId }
    val eventos = estado.eventos[chatId] ?: emptyList()
    val ultimo = eventos.lastOrNull()
    // Regrouping runs only when the event count or the last event changes, so a change to an
    // earlier event that leaves both alone keeps the old grouping.
    val agrupados = remember(eventos.size, ultimo) { agrupar(eventos) }
    val listState = rememberLazyListState()
    var mostrarModo by remember { mutableStateOf(false) }
    var mostrarAdjuntos by remember { mutableStateOf(false) }
    // Keyed on chatId so attachments do not carry over to another chat.
    var adjuntos = remember(chatId) { mutableStateListOf<String>() }

    // Scrolls to the last group whenever the group count changes. The index stops at that group,
    // not at the working or queued rows added after it, and an empty list is skipped so no
    // negative index is used.
    LaunchedEffect(agrupados.size) {
        if (agrupados.isNotEmpty()) listState.animateScrollToItem(agrupados.size - 1)
    }

    // The effects above are set up before this return, so loading starts even while the chat is
    // not yet in the list.
    if (chat == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Cargando…", color = colores.tenue)
        }
        return
    }
    val marca = colores.marca(chat.cli)
    // Chats waiting for input come first because true sorts ahead of false when descending. Within
    // each half, the most recently updated come first, and the bar is capped at 8.
    val otros = estado.chats.filter { it.id != chatId }.sortedWith(compareByDescending<ChatView> { it.esperando }.thenByDescending { it.updatedAt }).take(8)

    Column(Modifier.fillMaxSize()) {
        // Acento de la herramienta en uso, arriba de todo
        Box(Modifier.fillMaxWidth().height(3.dp).background(marca.color))

        // Encabezado
        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).clickable { estado.atras() },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = colores.texto) }

            Column(Modifier.weight(1f).clickable { mostrarModo = true }, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(chat.title, color = colores.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    PuntoMarca(chat.cli, chat.trabajando, 8.dp)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        listOfNotNull(chat.project?.name, Plataformas.nombre(chat.cli), chat.account?.label).joinToString(" · "),
                        color = colores.tenue, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }

            Box(
                Modifier.size(44.dp).clip(CircleShape).clickable { chat.project?.let { estado.ir(Pantalla.Proyecto(it.id)) } ?: estado.ir(Pantalla.Archivos(chatId)) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.Folder, "Proyecto y archivos", tint = colores.texto) }
        }

        // Barra con los otros chats
        if (otros.isNotEmpty()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                itemsIndexed(otros, key = { _, c -> c.id }) { _, other ->
                    Column(
                        Modifier.width(64.dp).clickable { estado.abrirChat(other.id) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(contentAlignment = Alignment.BottomEnd) {
                            Avatar(chat = other, size = 54.dp)
                            // A chat that is waiting does not show as working, even if trabajando
                            // is set.
                            PuntoMarca(other.cli, other.trabajando && !other.esperando)
                        }
                        Text(other.title, color = colores.texto.copy(alpha = .8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp))
                    }
                }
            }
        }

        // Barra de uso del contexto
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // contextPct is a percentage turned into a fraction, e.g. 75 gives 0.75. From 70
            // upward the bar takes the tool's brand colour.
            Barra(chat.contextPct / 100f, if (chat.contextPct >= 70) marca.color else colores.tenue, Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text("contexto ${chat.contextPct} %", color = colores.tenue, fontSize = 11.sp)
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(colores.linea))

        // Eventos agrupados
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (agrupados.isEmpty()) {
                item { VacioChat(chat, colores) }
            }
            // Keys by clave so groups keep their identity as new events arrive.
            items(agrupados, key = { it.clave }) { item ->
                when (item) {
                    is Item.Mensaje -> MensajeBurbuja(item.evento)
                    is Item.Sistema -> FilaSistemaChat(item.titulo, item.detalle, item.tono)
                    is Item.Trabajo -> GrupoTrabajo(item.acciones)
                }
            }
            if (chat.trabajando) item { TrabajandoPill(chat, colores) }
            if (chat.queued > 0) item { EnColaMini(chat, colores) }
        }

        // Composer
        Column(
            Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(24.dp)).background(colores.superficie)
                .border(1.dp, colores.linea, RoundedCornerShape(24.dp))
                .padding(start = 16.dp, end = 10.dp, top = 10.dp, bottom = 8.dp),
        ) {
            if (adjuntos.isNotEmpty()) FilaAdjuntos(adjuntos)
            Box(Modifier.fillMaxWidth().heightIn(min = 26.dp)) {
                // The hint is drawn under the field only while the draft is empty, and its wording
                // tells whether a reply will be queued.
                if (borrador.isEmpty()) Text(if (chat.trabajando) "Escribe y queda en cola" else "Responde o pide otra cosa", color = colores.tenue, fontSize = 16.sp)
                BasicTextField(
                    value = borrador, onValueChange = { borrador = it },
                    cursorBrush = SolidColor(colores.texto),
                    textStyle = TextStyle(color = colores.texto, fontSize = 16.sp, fontFamily = FuenteTexto),
                    maxLines = 8,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    Modifier.size(36.dp).clip(CircleShape).border(1.dp, colores.linea, CircleShape).clickable { mostrarAdjuntos = true },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, "Adjuntar", tint = colores.texto, modifier = Modifier.size(18.dp)) }

                // Shows the label of the mode declared for this CLI, falling back to the raw mode
                // id when none matches.
                Chip(estado.me?.clis?.get(chat.cli)?.modes?.firstOrNull { it.id == chat.mode }?.label ?: chat.mode ) { mostrarModo = true }
                Chip( nombreModelo(chat.cli, chat.model, estado.me?.clis?.get(chat.cli))) { mostrarModo = true }

                Spacer(Modifier.weight(1f))

                // Dictado por voz
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable {
                        // Dictated text is joined with exactly one space, e.g. "fix " plus "tests"
                        // gives "fix tests". A null or blank result leaves the draft unchanged.
                        Plataforma.dictar { texto -> if (!texto.isNullOrBlank()) borrador = (borrador.trimEnd() + " " + texto).trim() }
                    },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Mic, "Dictar", tint = colores.texto, modifier = Modifier.size(20.dp)) }

                // Stop replaces send only while the chat works and nothing is typed. Once there is
                // text, send shows again and the message goes to the queue.
                if (chat.trabajando && borrador.isBlank()) {
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(colores.texto).clickable { estado.lanzar { estado.detener(chatId) } },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Stop, "Detener", tint = colores.fondo, modifier = Modifier.size(18.dp)) }
                } else {
                    // Attachments alone are enough to send, even with a blank draft.
                    val listo = borrador.isNotBlank() || adjuntos.isNotEmpty()
                    Box(
                        Modifier.size(40.dp).clip(CircleShape)
                            .background(if (listo) marca.color else colores.superficie2)
                            .clickable(enabled = listo) {
                                // The draft and attachments are cleared right after handing them
                                // to enviar.
                                estado.enviar(chatId, borrador, adjuntos); borrador = ""; adjuntos.clear()
                            },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.ArrowUpward, "Enviar", tint = sobreMarca, modifier = Modifier.size(18.dp)) }
                }
            }
        }
    }

    // Hojas
    if (mostrarModo) HojaModo(estado, chat) { mostrarModo = false }
    // An inserted path goes into the draft as "/work/<ruta> " with a trailing space so typing can
    // go on. The trimStart keeps an empty draft from starting with a space, e.g. "" plus "a.kt"
    // gives "/work/a.kt ".
    if (mostrarAdjuntos) HojaAdjuntos(estado, { mostrarAdjuntos = false }, chatId,
        { ruta -> borrador = (borrador.trimEnd() + " /work/" + ruta + " ").trimStart() },
        { rutas -> adjuntos.addAll(rutas) },
    )
}
