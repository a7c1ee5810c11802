/*
 * Draws one chat session's screen in Compose and the pieces used to render its events.
 * PantallaChat reads the chat and its event list for chatId from AppState. It folds the events
 * into display items with agrupar and lists them under a header, a strip of other chats and a
 * context-usage bar. At the bottom sits a composer whose draft and attachments are kept per
 * chatId. Sending hands a copy of the attachments to estado.enviar and then clears the composer.
 * The other composables draw single kinds of items: user and assistant messages, folded tool runs
 * with their counts from resumenHerramientas, notices, and approval cards whose buttons report a
 * decision string to a callback.
 */
package pe.seldenex.coder.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Ev
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.data.PickedFile
import pe.seldenex.coder.data.Plataformas
import pe.seldenex.coder.platform.Plataforma

/** Agrupa los eventos consecutivos tipo "tool" en un único ítem. */
internal fun agrupar(eventos: List<Ev>): List<Item> {
    // out collects the finished items, while pendientes buffers the current run of consecutive
    // tool events. For example, kinds [user, tool, tool, assistant, tool] come out as [Mensaje,
    // Herramientas(2), Mensaje, Herramientas(1)].
    val out = mutableListOf<Item>()
    val pendientes = mutableListOf<Ev>()
    // toList makes a separate list, so the clear() that follows doesn't empty the group that was
    // just stored. Calling it with an empty buffer does nothing, so a message that directly
    // follows another adds no empty group.
    fun cerrar() { if (pendientes.isNotEmpty()) { out += Item.Herramientas(pendientes.toList()); pendientes.clear() } }
    // Events of any other kind are skipped without calling cerrar, so tool events on either side
    // of them join the same group.
    for (ev in eventos) when (ev.kind) {
        "tool" -> pendientes += ev
        "user", "assistant" -> { cerrar(); out += Item.Mensaje(ev) }
        "approval" -> { cerrar(); out += Item.Aprobacion(ev) }
        "system" -> { cerrar(); out += Item.Aviso(ev) }
        else -> {}
    }
    // Flushes a trailing run of tool events; without it, tools at the end of the conversation
    // would never be shown.
    cerrar()
    return out
}

/** "Leyó 4 · editó 2 · ejecutó 1 · buscó 1" — resumen de un grupo de herramientas. */
internal fun resumenHerramientas(lista: List<Ev>): String {
    // Counts by category, with "search" and "web" sharing the "buscó" count.
    val r = lista.count { it.cat == "read" }
    val e = lista.count { it.cat == "edit" }
    val x = lista.count { it.cat == "run" }
    val s = lista.count { it.cat == "search" || it.cat == "web" }
    val m = lista.count { it.cat == "memory" }
    // otras is whatever no named category matched, including events with no category. For example,
    // cats [read, read, edit, web, null] give r=2, e=1, s=1, otras=1, which yields "Leyó 2 · editó
    // 1 · buscó 1 · 1 más".
    val otras = lista.size - r - e - x - s - m
    // Zero counts map to null and are dropped by listOfNotNull. Only the first character of the
    // joined text is capitalised, and an empty list gives an empty string.
    return listOfNotNull(
        r.takeIf { it > 0 }?.let { "leyó $it" },
        e.takeIf { it > 0 }?.let { "editó $it" },
        x.takeIf { it > 0 }?.let { "ejecutó $it" },
        s.takeIf { it > 0 }?.let { "buscó $it" },
        m.takeIf { it > 0 }?.let { "memoria $it" },
        otras.takeIf { it > 0 }?.let { "$it más" },
    ).joinToString(" · ").replaceFirstChar { it.uppercase() }
}

// Conversación con una sesión: encabezado con título y proyecto, barra con los otros
// chats, los eventos agrupados y el compositor para responder.

@Composable
fun PantallaChat(estado: AppState, chatId: String) {
    val colores = LocalColores.current
    // Keying on chatId gives each chat a fresh empty draft and field when the screen switches to
    // another chat.
    var borrador by remember(chatId) { mutableStateOf("") }
    // Lo último escrito en el campo, con su cursor.
    var campo by remember(chatId) { mutableStateOf(TextFieldValue()) }

    // Runs again whenever chatId changes, so the newly shown chat gets loaded.
    LaunchedEffect(chatId) { estado.cargarChat(chatId) }

    // chat is null until the chat appears in estado.chats, and then the placeholder below is shown
    // instead of the screen.
    val chat = estado.chats.firstOrNull { it.id == chatId }
    val eventos = estado.eventos[chatId] ?: emptyList()
    val ultimo = eventos.lastOrNull()
    // The grouping is recomputed only when the event count or the last event changes. A change to
    // an earlier event that keeps both of those the same reuses the cached result.
    val agrupados = remember(eventos.size, ultimo) { agrupar(eventos) }
    val listState = rememberLazyListState()
    var mostrarModo by remember { mutableStateOf(false) }
    var mostrarAdjuntos by remember { mutableStateOf(false) }
    // A snapshot state list, so adding to it or clearing it recomposes the composer. It is kept
    // per chatId, like the draft.
    var adjuntos = remember(chatId) { mutableStateListOf<PickedFile>() }

    // Scrolls to the last group whenever the number of groups changes. A tool event added to an
    // open group at the end doesn't change that number, so it triggers no scroll. The index
    // matches the last event item because the hint item exists only when there are no groups.
    LaunchedEffect(agrupados.size) {
        if (agrupados.isNotEmpty()) listState.animateScrollToItem(agrupados.size - 1)
    }

    // All remember calls and effects come before this return, so they run on every composition and
    // the load effect fires even while the placeholder is showing.
    if (chat == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Cargando…", color = colores.tenue)
        }
        return
    }
    val marca = colores.marca(chat.cli)
    // Chats waiting for the user come first, because true sorts above false when descending. Ties
    // go to the most recently updated, and at most eight chats are shown.
    val otros = estado.chats.filter { it.id != chatId }.sortedWith(compareByDescending<ChatView> { it.esperando }.thenByDescending { it.updatedAt }).take(8)

    Column(Modifier.fillMaxSize()) {
        // Acento de la herramienta en uso, arriba de todo
        Box(Modifier.fillMaxWidth().height(3.dp).background(marca.color))

        // Encabezado
        Row(
            Modifier.fillMaxWidth().padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            // Circular 44dp tap target that calls estado.atras().
            Box(
                Modifier.size(44.dp).clip(CircleShape).clickable { estado.atras() },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver", tint = colores.texto) }

            // Tapping the title block opens the mode sheet, the same sheet the two chips in the
            // composer open.
            Column(Modifier.weight(1f).clickable { mostrarModo = true }, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(chat.title, color = colores.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    PuntoMarca(chat.cli, chat.trabajando, 8.dp)
                    Spacer(Modifier.width(6.dp))
                    // The subtitle joins project name, platform name and account label with " · ",
                    // leaving out the parts that are null.
                    Text(
                        listOfNotNull(chat.project?.name, Plataformas.nombre(chat.cli), chat.account?.label).joinToString(" · "),
                        color = colores.tenue, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }

            // Opens the project screen when the chat has a project, otherwise the files screen for
            // this chat. estado.ir returns a non-null Unit, so the elvis branch is taken only when
            // project is null.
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
                // Keyed by chat id, so items keep their identity when the order changes.
                itemsIndexed(otros, key = { _, c -> c.id }) { _, other ->
                    Column(
                        Modifier.width(64.dp).clickable { estado.abrirChat(other.id) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(contentAlignment = Alignment.BottomEnd) {
                            // The bubble and the surrounding column both open the same chat.
                            BurbujaChat(other, 54.dp, mostrarTitulo = false) { estado.abrirChat(other.id) }
                            // The dot shows activity only while the chat is working and not
                            // waiting for the user.
                            PuntoMarca(other.cli, other.trabajando && !other.esperando)
                        }
                        Text(other.title, color = colores.texto.copy(alpha = .8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 3.dp))
                    }
                }
            }
        }

        // Barra de uso del contexto
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // contextPct is taken as a percentage and turned into a fraction for the bar. At 70 or
            // above the bar switches to the brand colour, so 75 draws a bar three-quarters full in
            // marca.color.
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
            // With no events yet, the list shows the account hint instead.
            if (agrupados.isEmpty()) {
                item { ChatAccountHint(chat, colores) }
            }
            // Each entry is addressed by its index into agrupados. The key and content type come
            // from helpers given that same list, and the content is built by PantallaChatItem and
            // invoked with the item scope and index.
            items(agrupados.size, ChatItemKeyAt({ it.clave }, agrupados), ChatItemTypeAt(ChatItemTypeDefault, agrupados)) { i ->
                PantallaChatItem(agrupados, estado, chat)(this, i)
            }
            // The working and queue labels are added after the events, beyond the index the
            // auto-scroll targets.
            if (chat.trabajando) item { ChatWorkingLabel(chat, colores) }
            if (chat.queued > 0) item { ChatQueueLabel(chat, colores) }
        }

        // Composer
        Column(
            Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(24.dp)).background(colores.superficie)
                .border(1.dp, colores.linea, RoundedCornerShape(24.dp))
                .padding(start = 16.dp, end = 10.dp, top = 10.dp, bottom = 8.dp),
        ) {
            // The thumbnail row appears only while attachments are pending.
            if (adjuntos.isNotEmpty()) FilaAdjuntos(adjuntos)
            Box(Modifier.fillMaxWidth().heightIn(min = 26.dp)) {
                // The placeholder sits under the field in the same Box and shows only while the
                // draft is empty. While the chat is working, it says that what is typed will be
                // queued.
                if (borrador.isEmpty()) Text(if (chat.trabajando) "Escribe y queda en cola" else "Responde o pide otra cosa", color = colores.tenue, fontSize = 16.sp)
                // Un borrador cambiado desde fuera (dictado, una ruta) deja el cursor al final.
                BasicTextField(
                    value = if (campo.text == borrador) campo else TextFieldValue(borrador, TextRange(borrador.length)),
                    onValueChange = { campo = it; borrador = it.text },
                    cursorBrush = SolidColor(colores.texto),
                    textStyle = TextStyle(color = colores.texto, fontSize = 16.sp, fontFamily = FuenteTexto),
                    maxLines = 8,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Opens the attachments sheet, which can either add files to adjuntos or insert a
                // path into the draft.
                Box(
                    Modifier.size(36.dp).clip(CircleShape).border(1.dp, colores.linea, CircleShape).clickable { mostrarAdjuntos = true },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, "Adjuntar", tint = colores.texto, modifier = Modifier.size(18.dp)) }

                // Shows the label of the mode whose id matches chat.mode in this platform's entry
                // of estado.me. If any step along that path is null or no mode matches, it shows
                // the raw mode id instead.
                Chip(estado.me?.clis?.get(chat.cli)?.modes?.firstOrNull { it.id == chat.mode }?.label ?: chat.mode, { mostrarModo = true })
                Chip( nombreModelo(chat.cli, chat.model, estado.me?.clis?.get(chat.cli)), { mostrarModo = true })

                Spacer(Modifier.weight(1f))

                // Dictado por voz
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable {
                        // Appends the dictated text after the draft with one space; trim drops the
                        // space when the draft was empty. For example, "hola  " plus "mundo"
                        // becomes "hola mundo". A null or blank result leaves the draft untouched,
                        // and because borrador changes, the field puts the cursor at the end.
                        Plataforma.dictar { texto -> if (!texto.isNullOrBlank()) borrador = (borrador.trimEnd() + " " + texto).trim() }
                    },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Mic, "Dictar", tint = colores.texto, modifier = Modifier.size(20.dp)) }

                // Stop takes the place of send only while the chat is working and the draft is
                // blank. Typing while it works brings back the send button, which queues the
                // message.
                if (chat.trabajando && borrador.isBlank()) {
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(colores.texto).clickable { estado.lanzar { detenerChat(estado, chatId) } },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Stop, "Detener", tint = colores.fondo, modifier = Modifier.size(18.dp)) }
                } else {
                    // Send is enabled only with non-blank text or at least one attachment;
                    // otherwise the button is greyed and ignores taps.
                    val listo = borrador.isNotBlank() || adjuntos.isNotEmpty()
                    Box(
                        Modifier.size(40.dp).clip(CircleShape)
                            .background(if (listo) marca.color else colores.superficie2)
                            .clickable(enabled = listo) {
                                // enviar gets a copy of the attachments, since they are cleared
                                // right after while the upload still reads them.
                                estado.enviar(chatId, borrador, adjuntos.toList()); borrador = ""; adjuntos.clear()
                            },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.ArrowUpward, "Enviar", tint = sobreMarca, modifier = Modifier.size(18.dp)) }
                }
            }
        }
    }

    // Hojas
    if (mostrarModo) HojaModo(estado, chat) { mostrarModo = false }
    // A chosen path is inserted into the draft as " /work/<ruta> ", and trimStart removes the
    // leading space when the draft is empty. For example, an empty draft and "src/a.kt" give
    // "/work/src/a.kt ". Picked files are added to adjuntos.
    if (mostrarAdjuntos) HojaAdjuntos(estado, { mostrarAdjuntos = false }, chatId,
        { ruta -> borrador = (borrador.trimEnd() + " /work/" + ruta + " ").trimStart() },
        { rutas -> adjuntos.addAll(rutas) },
    )
}

/** Miniaturas de los adjuntos que saldrán con el próximo mensaje. */
@Composable
private fun FilaAdjuntos(adjuntos: List<PickedFile>) {
    // Scrolls horizontally, so any number of 48dp thumbnails fits in a single row.
    Row(Modifier.padding(bottom = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        adjuntos.forEach { MiniaturaLocal(it, 48.dp) }
    }
}

/**
 * Draws a user event right-aligned, with its attachments above the text bubble; any other kind is
 * drawn as rich text across the full width. modalImagen holds the bitmap for the viewer and is
 * null while the viewer is closed.
 */
@Composable fun Mensaje(estado: AppState, ev: Ev, cli: String) {
  val c = LocalColores.current
  val marca = c.marca(cli)
  var modalImagen by remember { mutableStateOf<ImageBitmap?>(null) }
  if (ev.kind == "user") {
    // Mensaje del usuario (derecha). Las imágenes adjuntas se muestran FUERA de la burbuja.
    // Tocar una imagen la abre en el visor.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.End) {
      for (ar in ev.attachments) {
        // An attachment is shown as an image only when esImagen accepts its mime and name and it
        // has a non-blank id. Anything else, including an image without an id, gets the file chip.
        if (esImagen(ar.mime, ar.name) && ar.id.isNotBlank()) {
          Box(Modifier.padding(bottom = 4.dp)) {
            // On tap, takes the bitmap stored in CacheImagenes.mapa under this id. A null lookup
            // leaves the viewer closed.
            ImagenAdjunto(estado, ar.id, { modalImagen = CacheImagenes.mapa[ar.id] })
          }
        } else {
          // Archivo no imagen: chip con ícono + nombre en una sola línea (ellipsize).
          Row(Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(14.dp))
              .background(c.superficie2).padding(horizontal = 10.dp, vertical = 8.dp),
              horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AttachFile, null, Modifier.size(16.dp), tint = c.tenue)
            Spacer(Modifier.width(6.dp))
            Text(ar.name, color = c.texto, fontSize = 13.sp, maxLines = 1,
              overflow = TextOverflow.Ellipsis)
          }
        }
      }
      // The bubble is drawn only for non-blank text and is at most 300dp wide. Its smaller
      // bottom-right corner points toward the sender's side.
      ev.text?.takeIf { it.isNotBlank() }?.let { txt ->
        Box(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 6.dp, bottomStart = 20.dp))
            .background(marca.suave).padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart) {
          Text(txt, color = c.texto, fontSize = 15.sp, lineHeight = 21.sp)
        }
      }
      // Marks a user message that is still waiting in the queue.
      if (ev.queued) Text("en cola", color = c.tenue, fontSize = 11.sp)
    }
    // The viewer is drawn outside the column and closes by resetting modalImagen to null.
    modalImagen?.let { bmp -> VisorImagen(bmp, { modalImagen = null }) }
  } else {
    // A null text is drawn as an empty string.
    TextoRico(ev.text ?: "", Modifier.fillMaxWidth())
  }
}

/** Grupo de herramientas AGRUPADO: cabecera "resumen (+N −M) ⌄" (expande abajo). Al expandir, cada acción en su propia tarjeta. */
@Composable
internal fun GrupoHerramientas(list: List<Ev>) {
    val c = LocalColores.current
    // Expansion is local to this composable and starts collapsed.
    val exp = remember { mutableStateOf(false) }
    // Shows a spinning ring instead of the check mark while any tool in the group is still
    // running.
    val ejecutando = list.any { it.status == "running" }
    // Adds up the added and deleted line counts, treating null as 0. For example, (3,1), (null,2)
    // and (5,null) give +8 and −3.
    val (add, del) = list.fold(0 to 0) { (a, d), e -> (a + (e.add ?: 0)) to (d + (e.del ?: 0)) }
    Column(Modifier.animateContentSize()) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(17.dp))
                .border(1.dp, c.linea, RoundedCornerShape(17.dp)).background(c.superficie)
                .clickable { exp.value = !exp.value }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (ejecutando) Box(Modifier.size(12.dp).anillo(c.tenue, true, 2.dp))
            else Icon(Icons.Default.Check, null, Modifier.size(14.dp), tint = c.tenue)
            Text(resumenHerramientas(list), color = c.tenue, fontSize = 13.sp)
            // Each count is shown only when it is positive.
            if (add > 0) Text("+$add", color = c.sumaTexto, fontSize = 13.sp, fontFamily = FuenteCodigo)
            if (del > 0) Text("−$del", color = c.restaTexto, fontSize = 13.sp, fontFamily = FuenteCodigo)
            Icon(if (exp.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, Modifier.size(16.dp), tint = c.tenue)
        }
        if (exp.value) {
            Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each card's open or closed output is remembered under the event's seq.
                list.forEach { e ->
                    val sv = remember(e.seq) { mutableStateOf(false) } // salida colapsada (cerrada) por defecto; se abre al tocar
                    Tarjeta(Modifier.fillMaxWidth()) {
                        Column(Modifier.clickable { sv.value = !sv.value }.padding(horizontal = 12.dp, vertical = 10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The label falls back from summary to name to "herramienta". An
                                // "error" status turns it the error colour, and "run" tools use
                                // the code font. It shows up to 20 lines when open and 2 when
                                // closed.
                                Text(
                                    e.summary ?: e.name ?: "herramienta",
                                    modifier = Modifier.weight(1f),
                                    color = if (e.status == "error") c.error else c.texto,
                                    fontSize = 13.sp,
                                    fontFamily = if (e.cat == "run") FuenteCodigo else FuenteTexto,
                                    overflow = TextOverflow.Ellipsis, maxLines = if (sv.value) 20 else 2,
                                )
                                if ((e.add ?: 0) > 0) Text(" +${e.add}", color = c.sumaTexto, fontSize = 12.sp)
                                if ((e.del ?: 0) > 0) Text(" −${e.del}", color = c.restaTexto, fontSize = 12.sp)
                            }
                            // Output appears only when the card is open and the output isn't
                            // blank. The !! below holds because this check rules out null.
                            if (sv.value && !e.output.isNullOrBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(e.output!!, color = c.tenue, fontSize = 12.sp, fontFamily = FuenteCodigo, lineHeight = 17.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Centered notice chip for an event; "error" events get the warning icon and error colors.
@Composable
internal fun Aviso(ev: Ev) {
    val c = LocalColores.current
    // A null text is drawn as an empty string.
    val texto = ev.text ?: ""
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (ev.level == "error") c.error.copy(alpha = 0.12f) else c.superficie2
                )
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only level "error" gets the warning icon and error tint; every other level,
            // including null, gets the muted autorenew icon.
            val icon = if (ev.level == "error") Icons.Filled.Warning else Icons.Filled.Autorenew

            val tint = if (ev.level == "error") c.error else c.tenue
            Icon(icon, null, Modifier.size(14.dp), tint = tint)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(texto, color = tint, fontSize = 12.sp)
                // The detail line is added only when the event carries one.
                ev.detail?.let { det -> Text(det, color = c.tenue, fontSize = 11.sp) }
            }
        }
    }
}

// Approval card: shows the request, its status and the response buttons.
@Composable
fun TarjetaAprobacion(e: Ev, marcaNombre: String, onAprobar: (String) -> Unit) {
    val C = LocalColores.current
    val m = C.marca(marcaNombre)
    // pendiente controls the glow, the thicker brand-coloured border and whether the buttons are
    // shown.
    val pendiente = e.status == "pending"
    Column(Modifier.fillMaxWidth()
        .brillo(pendiente, m.color, RoundedCornerShape(18.dp))
        .clip(RoundedCornerShape(18.dp))
        .background(C.superficie)
        .border(if (pendiente) 1.5.dp else 1.dp,
            if (pendiente) m.color else C.linea, RoundedCornerShape(18.dp))
        .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(m.color))
            // Any status other than "pending", "allowed" or "denied", including null, reads as
            // expired. A pending request marked danger adds the fingerprint note.
            Text(when (e.status) {
                "pending" -> "Necesita tu aprobación" + if (e.danger) " · pide huella" else ""
                "allowed" -> "Aprobado"
                "denied" -> "Rechazado"
                else -> "Venció sin respuesta"
            }, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = C.texto)
            Spacer(Modifier.weight(1f))
            Text(e.tool ?: "", fontSize = 12.sp, color = C.tenue)
        }
        Text(e.summary ?: "",
            fontFamily = FuenteCodigo, fontSize = 13.sp, color = C.texto,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(C.superficie2).padding(10.dp, 8.dp))
        // Botones solo si sigue pendiente.
        if (pendiente) {
            // The three buttons report "deny", "always" or "allow" to onAprobar. The first two are
            // outlined on the surface colour, while the allow button is filled with the brand
            // colour.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BotonAprobar("No", Modifier.weight(1f), C.superficie, C.texto, true) {
                    onAprobar("deny") }
                BotonAprobar("Siempre aquí", Modifier.weight(1f), C.superficie, C.texto, true) {
                    onAprobar("always") }
                BotonAprobar("Sí, ejecutar", Modifier.weight(1f), m.color, sobreMarca) {
                    onAprobar("allow") }
            }
        }
    }
}

/**
 * Pill-shaped 44dp button. outline adds a border in the line colour and uses normal weight, while
 * the filled variant draws bold text with no border.
 */
@Composable
private fun BotonAprobar(
    texto: String, modifier: Modifier,
    colorFondo: Color, colorTexto: Color,
    outline: Boolean = false,
    onClick: () -> Unit
) {
    val colores = LocalColores.current
    Box(
        modifier = modifier
            .height(44.dp).clip(RoundedCornerShape(22.dp))
            .background(colorFondo)
            .then(if (outline) Modifier.border(1.dp, colores.linea, RoundedCornerShape(22.dp)) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(texto, color = colorTexto, fontSize = 14.sp, fontWeight = if (outline) FontWeight.Normal else FontWeight.Bold, maxLines = 1) }
}
