/*
 * Builds the Portero screen, with a segmented control that switches between a debt report and a
 * chat. The report path goes through cargarPendientes, which raises a shared loading flag, calls
 * estado.api.portero in a coroutine started by estado.lanzar, and stores the result in a state
 * holder. The header, total, type-filter and resources items all receive the same holders. The
 * chat keeps its messages in a snapshot list: enviar appends the question, asks
 * estado.api.preguntarPortero, and appends either the answer or an error text, while a thinking
 * flag blocks overlapping questions.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.PorteroDeuda
import pe.seldenex.coder.data.PorteroResumen
import pe.seldenex.coder.data.haceCuanto
import pe.seldenex.coder.platform.Plataforma

// Portero de OMNIA: conversación sobre OMNIA y reporte de deuda de alineamiento.

/** Pide al cerebro el reporte de deuda con el filtro actual; `forzar` pide un análisis nuevo. */
internal fun cargarPendientes(
    estado: AppState,
    cargando: MutableState<Boolean>,
    filtro: MutableState<String>,
    datos: MutableState<PorteroResumen?>,
    forzar: Boolean = false,
) {
    // The flag is set before launching, so the header button shows "Analizando…" and refuses new
    // requests while this one runs.
    cargando.value = true
    estado.lanzar {
        try {
            // The filter is read when the coroutine runs, not when the call was made. On failure
            // this assignment is skipped, so the previous report stays visible.
            datos.value = estado.api.portero(filtro.value, forzar)
        } finally {
            // The flag is reset in finally, so a failed request still lets the button be pressed
            // again.
            cargando.value = false
        }
    }
}

/** Un mensaje de la conversación con el Portero. */
private data class MensajePortero(val desdeUsuario: Boolean, val texto: String)

@Composable
fun PantallaPortero(estado: AppState) {
    val c = LocalColores.current
    //  "pendientes" = reporte de deuda de alineamiento
    //  "conversar" = conversación con el Portero
    val seccion = remember { mutableStateOf("pendientes") }

    Column(Modifier.fillMaxSize()) {
        Encabezado("Portero de OMNIA", volver = { estado.atras() })
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            Segmentos(
                opciones = listOf("pendientes" to "Pendientes", "conversar" to "Conversar"),
                elegido = seccion.value,
                alElegir = { seccion.value = it },
            )
        }
        // Any value other than "pendientes" shows the chat. Leaving Pendientes drops its
        // remembered state, so coming back starts from an empty report and loads it again.
        when (seccion.value) {
            "pendientes" -> Pendientes(estado)
            else -> Conversar(estado)
        }
    }
}

/** Sección "Pendientes": reporte de deuda de alineamiento. Todo va en un `LazyColumn` de scroll único,
 *  así solo se renderiza lo visible. */
@Composable
private fun Pendientes(estado: AppState) {
    val c = LocalColores.current
    // A null value means no report has arrived yet, which selects the explanatory text below.
    val datos = remember { mutableStateOf<PorteroResumen?>(null) }
    // The filter text is sent unchanged to the API.
    val filtro = remember { mutableStateOf("") } // vacío = todos los anunciadores
    val cargando = remember { mutableStateOf(false) }
    // A null type means no type filter, so every recent debt is listed.
    val tipo = remember { mutableStateOf<String?>(null) }

    // The effect is keyed on Unit, so it runs once each time this section enters composition, with
    // forzar left false.
    LaunchedEffect(Unit) { cargarPendientes(estado, cargando, filtro, datos) }
    // The current time is taken on every recomposition, so the relative ages in the cards refresh
    // whenever the list recomposes.
    val ahora = Plataforma.ahora()
    val r = datos.value

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { CabeceraPendientes(estado, datos, filtro, cargando) }

        when {
            // Sin reporte todavia
            r == null -> item {
                // The text depends on whether the local server is running. When it is, the text
                // also depends on whether the filter is blank, and it quotes the filter when it is
                // not.
                Text(
                    if (Plataforma.servidorCorriendo)
                        "Analiza el alineamiento de todos los proyectos con OMNIA en el repositorio. Puede tardar porque corre la criba sobre cada uno.\n\n" +
                        (if (filtro.value.isNullOrBlank()) "Se muestran todos los anunciadores."
                         else "Se filtra por el anunciador “${filtro.value}”.\n(Si el filtro no tiene proyectos, queda vacio: para analizar TODOS vacia el filtro.)") +
                        "\n\nSe apoya en la Torre del cerebro: si no esta prendida, el analisis no arranca."
                    else
                        "El reporte lo prepara el cerebro de tu compu, y este celular todavia no se conecta a Ver y Firmar. " +
                            "Desde la compu: omnia ver conectar.",
                    color = c.tenue,
                    fontSize = 14.sp,
                )
            }
            else -> {
                // These items are shown only once a report exists, and each receives that same
                // report r.
                item { PendientesTotalItem(r, c, ahora, estado, cargando, filtro, datos) }
                // Filtro por tipo de deuda
                item { PendientesTipoItem(r, tipo, c) }
                // Acciones sobre el reporte
                item { with(RecursosPendientes(r, estado, filtro, cargando, datos, c)) { Contenido() } }
                item { with(TituloRecientes(r, tipo)) { Contenido() } }
                // With tipo "x", only debts whose tipo is "x" are listed. Ids serve as lazy-list
                // keys, so a repeated id among the shown debts would make the list fail.
                items(r.recientes.filter { tipo.value == null || it.tipo == tipo.value }, key = { it.id }) { d ->
                    TarjetaDeuda(d, c, ahora)
                }
            }
        }
    }
}

/** Sección "Conversar": preguntas al Portero, con dictado. */
@Composable
private fun Conversar(estado: AppState) {
    val c = LocalColores.current
    // The list starts with the Portero's greeting and only grows, so index 0 is always a Portero
    // message.
    val mensajes = remember {
        mutableStateListOf<MensajePortero>(
            MensajePortero(
                false,
                "Hola, soy el Portero de OMNIA. Pregúntame cómo hacer algo en OMNIA: desplegar, dónde " +
                    "está un sistema, qué falta en un proyecto.",
            ),
        )
    }
    val texto = remember { mutableStateOf("") }
    val pensando = remember { mutableStateOf(false) }
    val lista = rememberLazyListState()

    // seguir el último mensaje
    LaunchedEffect(mensajes.size) {
        // The effect is keyed on the size, so each appended message restarts it. With three
        // messages it scrolls to index 2. The thinking indicator sits after the last message and
        // is not the scroll target.
        if (mensajes.isNotEmpty()) lista.animateScrollToItem(mensajes.size - 1)
    }

    Column(Modifier.fillMaxSize()) {
        // Respuestas (arriba) + caja de pregunta (abajo).
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = lista,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are addressed by position with no key, which is sound only because messages
            // are only ever appended.
            items(mensajes.size) { i -> MensajeBurbuja(mensajes[i], c) }
            // The indicator appears as an extra last row while an answer is pending.
            if (pensando.value) item { IndicadorPensando(c) }
        }

        // caja de pregunta + dictado (botón mic) + enviar
        Row(
            Modifier.padding(12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(24.dp)).background(c.superficie)
                .padding(start = 14.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn under the field in the same Box and disappears as soon
                // as any character is typed.
                if (texto.value.isEmpty()) Text("Pregúntale al Portero", color = c.tenue, fontSize = 15.sp)
                // Dictated text is appended after trimming: "hola " plus "mundo" gives "hola
                // mundo". A null or blank dictation leaves the field unchanged.
                BasicTextField(
                    texto.value,
                    { texto.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = c.texto, fontSize = 15.sp, fontFamily = FuenteTexto),
                    cursorBrush = SolidColor(c.texto),
                    maxLines = 5,
                )
            }
            // dictado -> al texto de la caja
            Box(
                Modifier.size(40.dp).clip(CircleShape)
                    .clickable { Plataforma.dictar { dicho -> if (!dicho.isNullOrBlank()) texto.value = (texto.value.trimEnd() + " " + dicho).trim() } },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Mic, "Dictar", tint = c.texto, modifier = Modifier.size(20.dp)) }
            // Only the colours reflect a blank field. The click always calls enviar, which itself
            // ignores blank text and questions sent while one is pending.
            Box(
                Modifier.size(40.dp).clip(CircleShape)
                    .background(if (texto.value.isBlank()) c.superficie2 else c.texto)
                    .clickable { enviar(mensajes, estado, texto, pensando) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.ArrowUpward, "Enviar",
                    tint = if (texto.value.isBlank()) c.tenue else c.fondo,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

/** Filtro por anunciador y análisis del reporte con ese filtro. */
@Composable
private fun CabeceraPendientes(
    estado: AppState,
    datos: MutableState<PorteroResumen?>,
    filtro: MutableState<String>,
    cargando: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CampoTexto(filtro.value, { filtro.value = it }, "Anunciador (vacío = todos)", Modifier.weight(1f))
        BotonSecundario(if (cargando.value) "Analizando…" else "Analizar", Modifier.width(120.dp)) {
            // Presses made while a load is running are ignored, so two reports never race to fill
            // datos.
            if (!cargando.value) cargarPendientes(estado, cargando, filtro, datos)
        }
    }
}

/** Una deuda reciente: tipo, recurso, nota y hace cuánto. */
@Composable
private fun TarjetaDeuda(d: PorteroDeuda, c: Colores, ahora: Long) {
    Tarjeta(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // If the readable type name is blank, the raw type code is shown instead.
            Text(d.tipoNombre.ifBlank { d.tipo }, color = c.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(d.recurso, color = c.tenue, fontSize = 13.sp, fontFamily = FuenteCodigo)
            if (d.nota.isNotBlank()) Text(d.nota, color = c.texto, fontSize = 13.sp)
            // Debts without a date show no age line.
            d.fecha?.let { Text(haceCuanto(it, ahora), color = c.tenue, fontSize = 12.sp) }
        }
    }
}

/** Burbuja de la conversación: las del usuario a la derecha, las del Portero a la izquierda. */
@Composable
private fun MensajeBurbuja(m: MensajePortero, c: Colores) {
    // User messages align to the end and Portero messages to the start.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (m.desdeUsuario) Alignment.CenterEnd else Alignment.CenterStart) {
        Box(
            Modifier.clip(RoundedCornerShape(18.dp))
                .background(if (m.desdeUsuario) c.superficie2 else c.superficie)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // Only the Portero's replies go through TextoRico. The user's own text is shown as
            // plain text.
            if (m.desdeUsuario) Text(m.texto, color = c.texto, fontSize = 15.sp) else TextoRico(m.texto)
        }
    }
}

/**
 * Shown as the last chat row while pensando is true.
 */
@Composable
private fun IndicadorPensando(c: Colores) {
    Text("Pensando…", color = c.tenue, fontSize = 14.sp)
}

/**
 * Sends one question and appends exactly one reply afterwards, either the answer or an error text.
 */
private fun enviar(
    mensajes: SnapshotStateList<MensajePortero>,
    estado: AppState,
    texto: MutableState<String>,
    pensando: MutableState<Boolean>,
) {
    val q = texto.value.trim()
    // A blank question, or one sent while another is pending, does nothing, so replies cannot
    // interleave.
    if (q.isBlank() || pensando.value) return
    // The box is cleared and the question shown before the network call, so the user sees it at
    // once.
    texto.value = ""
    mensajes.add(MensajePortero(true, q))
    pensando.value = true
    estado.lanzar {
        try {
            val r = estado.api.preguntarPortero(q)
            // A blank answer becomes "(sin respuesta)", so every question still gets a visible
            // reply.
            mensajes.add(MensajePortero(false, r.ifBlank { "(sin respuesta)" }))
        } catch (e: Exception) {
            // The exception message is embedded as is; if it is null the text reads "null".
            mensajes.add(MensajePortero(false, "No pude consultar al Portero: ${e.message}"))
        } finally {
            // Clearing the flag in finally re-enables sending after success or failure alike.
            pensando.value = false
        }
    }
}
