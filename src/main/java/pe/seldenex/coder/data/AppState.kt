package pe.seldenex.coder.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import pe.seldenex.coder.platform.Aviso
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.TipoAviso

/** Estado global de la app. Se actualiza desde el WebSocket y desde las acciones. */
class AppState(val scope: CoroutineScope) {

    /**
     * The session is read from secure storage when the state is built.
     */
    var token by mutableStateOf<String?>(Plataforma.leerSecreto("sesion")); private set
    /**
     * The lambda reads the current token on each call, so a renewed token takes effect without
     * rebuilding Api.
     */
    val api = Api { token }

    /** Identidad de la cuenta. */
    var me by mutableStateOf<Me?>(null)

    /** Cuándo entró la app a segundo plano. Sirve para volver a pedir la huella al reanudar. */
    private var ultimoPlano = 0L

    val chats = mutableStateListOf<ChatView>()
    val proyectos = mutableStateListOf<Project>()
    val cuentas = mutableStateListOf<AccountInfo>()   // cuentas de coding (con su estado)
    val reportes = mutableStateListOf<ReporteInfo>()

    /** Últimos eventos por chat, para la vista de detalle (se llenan por WebSocket + carga). */
    val eventos = mutableStateMapOf<String, SnapshotStateList<Ev>>()

    /** Estado de ejecución de cada chat, enviado por el host. */
    val estados = mutableStateMapOf<String, TaskState>()

    /** Progreso de los inicios de sesión en curso, por cuenta. */
    val logins = mutableStateMapOf<String, LoginEnCurso>()

    val compartidos = mutableStateListOf<PickedFile>()   // archivos compartidos

    var conectado by mutableStateOf(false)
    var aviso by mutableStateOf<String?>(null)
    var bloqueada by mutableStateOf(false)               // pide huella al abrir/volver
    var nuevaVersion by mutableStateOf<Release?>(null)   // aviso de actualización

    /** Pila de pantallas: el primer elemento es la raíz, el último es la visible. */
    val pila = mutableStateListOf<Pantalla>(Pantalla.Inicio)
    /**
     * Never empty: atras and reemplazar keep the root, and alInicio adds it back after clearing.
     */
    val actual: Pantalla get() = pila.last()

    /** Preferencias guardadas en la plataforma. */
    var tema by mutableStateOf(Plataforma.leer("tema") ?: "sistema")
    /**
     * Only the stored value "no" turns this off. A missing value counts as on.
     */
    var huellaActiva by mutableStateOf(Plataforma.leer("huella") != "no")
    var avisosActivos by mutableStateOf(Plataforma.leer("avisos") != "no")

    /**
     * La app se está viendo: los avisos del host se muestran adentro en vez de
     * notificar afuera, y no se avisa del chat que está abierto.
     */
    var enPrimerPlano by mutableStateOf(false)

    private var ws: Job? = null
    private val estadoPrevio = mutableMapOf<String, String>()   // status de cada chat, para detectar transiciones
    private val ultimoTexto = mutableMapOf<String, String>()    // última respuesta del asistente, por chat

    /** Las CLIs que tienen al menos una cuenta lista. */
    val clisActivas: List<String>
        get() {
            // The result follows the order of Plataformas.todas, without duplicates.
            val listas = cuentas.filter { it.status == "ready" }.map { it.platform }.toSet()
            return Plataformas.todas.filter { it in listas }
        }

    init {
        // The lock is set only when fingerprint is enabled and available on the device.
        if (token != null) {
            // Con la sesión guardada, no se muestra nada hasta reconocer la huella.
            bloqueada = huellaActiva && Plataforma.huellaDisponible
            arrancar()
        }
    }

    fun ir(p: Pantalla) {
        pila.add(p)
        // Opening a chat clears its notification.
        if (p is Pantalla.Chat) Plataforma.quitarAviso(p.id)
    }

    /**
     * Abre un chat desde un aviso o desde la lista.
     *
     * Reemplaza TODA la pila por Inicio + Chat en vez de apilar sobre lo que hubiera:
     * si tocaste un aviso estando en Ajustes, "atrás" vuelve a Inicio y no a Ajustes.
     * Y si ya estás en ese mismo chat, no se abre la conversación de nuevo.
     */
    fun abrirChat(id: String) {
        val actualChat = actual as? Pantalla.Chat
        // Already on this chat, so only the notification is cleared and nothing is stacked.
        if (actualChat?.id == id) {
            Plataforma.quitarAviso(id)
            return
        }
        // Clearing to Inicio first means back from the chat always lands on Inicio.
        alInicio()
        ir(Pantalla.Chat(id))
    }

    /** Cambia la pantalla visible sin apilar; la raíz nunca se quita. */
    fun reemplazar(p: Pantalla) { if (pila.size > 1) pila.removeAt(pila.lastIndex); pila.add(p) }

    /** Vuelve a la pantalla anterior. Devuelve false si ya estaba en la raíz. */
    fun atras(): Boolean {
        // The root is never removed.
        if (pila.size <= 1) return false
        pila.removeAt(pila.lastIndex)
        return true
    }

    fun alInicio() { pila.clear(); pila.add(Pantalla.Inicio) }

    fun avisar(texto: String) { aviso = texto }

    /** Lanza una corrutina en el scope del estado (sobrevive a las pantallas). */
    fun lanzar(bloque: suspend () -> Unit): Job = scope.launch { lanzarBloque(bloque) }

    // --- Auth ---

    /** Entra con correo y clave; si falla, pasa el mensaje del error a [alFallar]. */
    fun ingresarConClave(email: String, clave: String, alFallar: (String) -> Unit) = scope.launch {
        // The email is trimmed but the password is sent exactly as typed.
        try { recibirToken(api.ingresarConClave(email.trim(), clave).token) } catch (e: Exception) { alFallar(e.message ?: "No se pudo entrar") }
    }

    fun recibirToken(nuevo: String) {
        // Clearing the lock here means a fresh login is not asked for a fingerprint.
        token = nuevo
        Plataforma.guardarSecreto("sesion", nuevo)
        bloqueada = false
        arrancar()
    }

    fun salir() {
        // Nulled before cancelling, so the reconnect loop cannot start another round.
        token = null
        Plataforma.guardarSecreto("sesion", null)
        ws?.cancel()
        // Turns off the persistent notification.
        Plataforma.vigilar(false, "")
        // Sin sesión se quitan los avisos de todos los chats.
        chats.forEach { Plataforma.quitarAviso(it.id) }
        me = null
        chats.clear(); proyectos.clear(); cuentas.clear(); eventos.clear()
        reportes.clear(); estados.clear(); logins.clear(); estadoPrevio.clear(); ultimoTexto.clear()
        alInicio()
    }

    // --- Ciclo de vida ---

    /** Pasó a segundo plano. */
    fun alPasarAPlano() { ultimoPlano = Plataforma.ahora(); enPrimerPlano = false; revisarVigia() }

    /** Volvió a la app: pide la huella si llevaba más de 5 min afuera. */
    fun alVolver() {
        enPrimerPlano = true
        // El chat a la vista no necesita su aviso.
        (actual as? Pantalla.Chat)?.let { Plataforma.quitarAviso(it.id) }
        // ultimoPlano > 0 means the app has been in the background at least once. The limit is 5 ×
        // 60,000 = 300,000 ms.
        if (token != null && huellaActiva && Plataforma.huellaDisponible && ultimoPlano > 0 &&
            Plataforma.ahora() - ultimoPlano > 5 * 60_000L
        ) {
            bloqueada = true
        }
        // Si el WebSocket ya no está activo, se vuelve a conectar.
        if (token != null && ws?.isActive != true) conectar()
        revisarVersion()
    }

    fun desbloquear() = scope.launch {
        // If the fingerprint is not recognised, the app stays locked.
        if (Plataforma.pedirHuella("Desbloquear Coder", "Toca el sensor de huella")) bloqueada = false
    }

    // --- Datos ---

    private fun arrancar() {
        // The identity is loaded before the full refresh, in the same coroutine.
        lanzar { me = api.me(); refrescarTodo() }
        conectar()
        revisarVersion()
        // Renueva la sesión en cada arranque; si se salió (o entró otra) mientras tanto, no la devuelve.
        lanzar {
            val previo = token
            val nuevo = api.renovar()
            if (token == previo) { Plataforma.guardarSecreto("sesion", nuevo.token); token = nuevo.token }
        }
    }

    /** Recarga chats, proyectos, cuentas y reportes desde el servidor. */
    suspend fun refrescarTodo() {
        val nuevos = api.chats()
        chats.clear(); chats.addAll(nuevos)
        // Seeds the baseline without calling transicion, so chats that changed status while
        // disconnected are taken as-is on reload instead of raising notifications.
        nuevos.forEach { estadoPrevio[it.id] = it.status }   // base para detectar transiciones
        revisarVigia()
        // If the chats, projects or accounts call throws, the rest is skipped, but what already
        // loaded stays.
        val p = api.proyectos()
        proyectos.clear(); proyectos.addAll(p)
        val c = api.cuentas()
        cuentas.clear(); cuentas.addAll(c)
        // Si fallan los reportes, lo demás queda cargado.
        runCatching { api.reportes() }.getOrNull()?.let { reportes.clear(); reportes.addAll(it) }
    }

    /** Refresca todo a pedido. */
    fun refrescar(): Job = lanzar { refrescarTodo() }

    private fun conectar() {
        // Cancels any earlier loop so only one socket loop runs at a time.
        ws?.cancel()
        ws = scope.launch {
            // Backoff runs 1 s, 2 s, 4 s, 8 s, 16 s, then stays at the 20 s cap.
            var espera = 1_000L
            // The loop also ends when the token is cleared. This is why salir nulls the token
            // before cancelling.
            while (isActive && token != null) {
                try {
                    api.client.webSocket(api.urlWs()) {
                        conectado = true
                        // A successful connection resets the wait, so the next drop retries after
                        // 1 s again.
                        espera = 1_000L
                        for (frame in incoming) {
                            // Non-text frames are ignored.
                            if (frame is Frame.Text) manejar(frame.readText())
                        }
                    }
                } catch (_: Exception) { /* reintenta abajo */ }
                // Runs after a normal close as well as after a failure, so every disconnect waits
                // before reconnecting.
                conectado = false
                delay(espera)
                espera = (espera * 2).coerceAtMost(20_000L)   // reconexión con backoff
            }
        }
    }

    /** Mensajes push del host. Tolerante a tipos nuevos. */
    internal fun manejar(texto: String) {
        // Text that is not a JSON object is dropped without any error.
        val msg = try {
            coderJson.parseToJsonElement(texto).jsonObject
        } catch (_: Throwable) {
            return
        }
        val t = msg["t"]?.jsonPrimitive?.contentOrNull ?: return
        val chatId = msg["chatId"]?.jsonPrimitive?.contentOrNull

        when (t) {
            "chat_status" -> {
                val st = msg["status"]?.jsonPrimitive?.contentOrNull ?: return
                val i = chats.indexOfFirst { it.id == chatId }
                if (i >= 0) {
                    val c = chats[i]
                    val ahora = Plataforma.ahora()
                    // updatedAt takes the local clock, not a time sent by the host.
                    chats[i] = c.copy(
                        status = st, updatedAt = ahora,
                        // El estado manda: si el chat está esperando, hay al menos una
                        // solicitud aunque el chat aún no la haya alcanzado a contar.
                        pendingApprovals = if (st == "waiting") maxOf(1, c.pendingApprovals) else c.pendingApprovals,
                    )
                    // Vibra cuando el chat pasa a esperar.
                    if (st == "waiting") Plataforma.vibrar()
                }
                // Runs even when the chat is not in the list, so its status is still recorded as
                // the baseline.
                chatId?.let { transicion(it, st) }
            }
            "chat_context" -> {
                // Solo cambia el porcentaje de contexto del chat.
                val pct = msg["contextPct"]?.jsonPrimitive?.int ?: return
                val i = chats.indexOfFirst { it.id == chatId }
                if (i >= 0) chats[i] = chats[i].copy(contextPct = pct)
            }
            "chat" -> {
                val c = runCatching {
                    // A missing field makes !! throw inside runCatching, so the message is dropped
                    // like one that fails to decode.
                    coderJson.decodeFromJsonElement(ChatView.serializer(), msg["chat"]!!)
                }.getOrNull() ?: return
                actualizarChat(c)
            }
            "event" -> {
                val ev = runCatching {
                    coderJson.decodeFromJsonElement(Ev.serializer(), msg["ev"]!!)
                }.getOrNull() ?: return
                chatId?.let { agregarEvento(it, ev) }
            }
            "state" -> {
                val ts = runCatching {
                    coderJson.decodeFromJsonElement(TaskState.serializer(), msg["state"]!!)
                }.getOrNull() ?: return
                chatId?.let { estados[it] = ts }
            }
            "chat_deleted" -> {
                chats.removeAll { it.id == chatId }
                chatId?.let { eventos.remove(it) }
                chatId?.let { Plataforma.quitarAviso(it); estadoPrevio.remove(it) }
                revisarVigia()
            }
            "reporte" -> {
                val r = runCatching {
                    coderJson.decodeFromJsonElement(ReporteInfo.serializer(), msg["reporte"]!!)
                }.getOrNull() ?: return
                val idx = reportes.indexOfFirst { it.id == r.id }
                // New reports go to the top. An existing one is replaced in place.
                if (idx >= 0) reportes[idx] = r else reportes.add(0, r)
            }
            "login" -> manejarLogin(msg)
            "aviso" -> {
                // Aviso de texto que manda el host.
                val titulo = msg["titulo"]?.jsonPrimitive?.contentOrNull ?: "Coder"
                val texto = msg["texto"]?.jsonPrimitive?.contentOrNull ?: ""
                // The message only stays inside the app when it is visible and unlocked. Otherwise
                // it becomes a system notification.
                if (enPrimerPlano && !bloqueada) {
                    // A la vista, basta el aviso dentro de la app.
                    avisar("$titulo: $texto")
                } else {
                    // "claude" is used when the chat is unknown or there is no chatId.
                    val cli = chats.firstOrNull { it.id == chatId }?.cli ?: "claude"
                    // Without a chatId, no notification is shown when the app is out of view.
                    Plataforma.notificar(Aviso(chatId ?: return, TipoAviso.LISTO, titulo, texto, cli))
                }
            }
        }
    }

    /** Progreso de un inicio de sesión que manda el host, por cuenta. */
    private fun manejarLogin(msg: JsonObject) {
        val cuentaId = msg["accountId"]?.jsonPrimitive?.contentOrNull ?: return
        // Creates the entry if host progress arrives before empezarLogin.
        val cur = logins.getOrPut(cuentaId) { LoginEnCurso(cuentaId) }
        msg["status"]?.jsonPrimitive?.contentOrNull?.let { cur.estado = it }
        // Appends the chunk and keeps only the last 12,000 characters of the accumulated output.
        msg["chunk"]?.jsonPrimitive?.contentOrNull?.let {
            // Solo se guarda la cola de la salida.
            cur.salida = (cur.salida + it).takeLast(12_000)
        }
        // Solo se aceptan enlaces https.
        msg["url"]?.jsonPrimitive?.contentOrNull?.let { if (it.startsWith("https://")) cur.url = it }
        msg["error"]?.jsonPrimitive?.contentOrNull?.let { cur.error = it }
        // Reloads the account list on either terminal status.
        if (cur.estado == "ready" || cur.estado == "error") {
            // Al terminar, se recargan las cuentas.
            lanzar { val lista = api.cuentas(); cuentas.clear(); cuentas.addAll(lista) }
        }
    }

    /** Agrega o reemplaza (por seq) un evento del chat y avisa si es una aprobación nueva. */
    fun agregarEvento(chatId: String, ev: Ev) {
        val lista = eventos.getOrPut(chatId) { mutableStateListOf() }
        // A seq of 0 never matches, so events with seq 0 are always appended and count as new.
        val i = lista.indexOfFirst { it.seq == ev.seq && ev.seq != 0L }
        val esNuevo = i < 0
        if (i >= 0) lista[i] = ev else lista.add(ev)
        // La última respuesta del asistente alimenta el cuerpo del aviso de "listo".
        if (ev.kind == "assistant" && !ev.text.isNullOrBlank()) ultimoTexto[chatId] = ev.text
        // A decision on an approval that is no longer pending clears the chat's notification.
        if (ev.kind == "approval") {
            if (ev.status == "pending") {
                // Vibra siempre que llega una aprobación pendiente.
                Plataforma.vibrar()
                chats.firstOrNull { it.id == chatId }?.let { c ->
                    // Solo avisa un evento nuevo, no uno repetido.
                    if (esNuevo && debeAvisar(chatId)) {
                        Plataforma.notificar(Aviso(
                            chatId = chatId, tipo = TipoAviso.APROBACION,
                            titulo = "${Plataformas.corto(c.cli)} · ${c.title}",
                            texto = "Pide permiso: ${ev.summary ?: ev.tool ?: "una acción"}",
                            cli = c.cli, aprobacionId = ev.id, peligro = ev.danger,
                        ))
                    }
                }
            } else {
                // Ya se decidió: el aviso queda viejo.
                Plataforma.quitarAviso(chatId)
            }
        }
    }

    fun actualizarChat(c: ChatView) {
        val i = chats.indexOfFirst { it.id == c.id }
        // New chats go to the top of the list.
        if (i >= 0) chats[i] = c else chats.add(0, c)
        transicion(c.id, c.status)
    }

    // ----- Avisos -----

    /** Si el chat está a la vista, no hace falta avisar. */
    private fun mirando(chatId: String) = enPrimerPlano && !bloqueada && (actual as? Pantalla.Chat)?.id == chatId

    /**
     * Requires notifications enabled, an open session, and the chat not on screen.
     */
    private fun debeAvisar(chatId: String) = avisosActivos && token != null && !mirando(chatId)

    /**
     * Detector de transiciones: compara el estado nuevo con el que vio antes y avisa
     * cuando un chat termina de trabajar o se detiene con un error.
     */
    private fun transicion(chatId: String, nuevo: String) {
        // put returns the status seen before, so a chat's first sighting (null) only records a
        // baseline and never notifies. A repeated status also notifies nothing.
        val previo = estadoPrevio.put(chatId, nuevo)
        revisarVigia()
        if (previo == null || previo == nuevo) return
        val chat = chats.firstOrNull { it.id == chatId } ?: return
        val cabecera = "${Plataformas.corto(chat.cli)} · ${chat.title}"
        when {
            // Only working or waiting to idle counts as finished. A chat going from error to idle
            // does not notify.
            nuevo == "idle" && (previo == "working" || previo == "waiting") -> {
                // Terminó: se quita el aviso pendiente.
                Plataforma.quitarAviso(chatId)
                if (!debeAvisar(chatId)) return
                // Prefers the last streamed assistant text over the list's lastText. Whitespace
                // collapses to single spaces, then the text is cut to 300 characters.
                val cuenta = (ultimoTexto[chatId] ?: chat.lastText)
                    .replace(Regex("\\s+"), " ").trim()
                Plataforma.notificar(Aviso(
                    chatId = chatId, tipo = TipoAviso.LISTO, titulo = cabecera,
                    texto = cuenta.take(300).ifBlank { "Terminó." }, cli = chat.cli,
                ))
            }
            // Any change into "error" notifies, whatever the previous status was.
            nuevo == "error" && debeAvisar(chatId) -> {
                // Usa el último error de sistema del chat, si lo hay.
                val error = eventos[chatId]?.lastOrNull { it.kind == "system" && it.level == "error" }?.text
                    ?: "El chat se detuvo con un error."
                Plataforma.notificar(Aviso(
                    chatId = chatId, tipo = TipoAviso.ERROR, titulo = cabecera,
                    texto = error.take(300), cli = chat.cli,
                ))
            }
        }
    }

    /** Actualiza el aviso persistente con el resumen de los chats activos. */
    fun revisarVigia() {
        val trabajando = chats.count { it.trabajando }
        val esperando = chats.count { it.esperando }
        // The persistent notification is turned off when notifications are disabled, the session
        // has ended, or no chat is active.
        val activo = avisosActivos && token != null && trabajando + esperando > 0
        val partes = buildList {
            if (trabajando > 0) add(if (trabajando == 1) "1 chat trabajando" else "$trabajando chats trabajando")
            if (esperando > 0) add(if (esperando == 1) "1 espera tu aprobación" else "$esperando esperan tu aprobación")
        }
        // Example: 2 working and 1 waiting gives "2 chats trabajando · 1 espera tu aprobación".
        Plataforma.vigilar(activo, partes.joinToString(" · "))
    }

    /** Activa o apaga los avisos, lo guarda y actualiza la vigilancia. */
    fun cambiarAvisos(activos: Boolean) {
        avisosActivos = activos
        Plataforma.guardar("avisos", if (activos) "si" else "no")
        revisarVigia()
    }

    /**
     * Decisión tomada desde el aviso, sin entrar al chat. Si falla, avisa con un error.
     */
    fun decidirDesdeAviso(chatId: String, aprobacionId: String, decision: String, alTerminar: () -> Unit = {}) = scope.launch {
        try {
            api.decidir(aprobacionId, decision)
            Plataforma.quitarAviso(chatId)
        } catch (e: Exception) {
            // The chat may not be loaded, so title and cli fall back to "Coder" and "claude".
            val chat = chats.firstOrNull { it.id == chatId }
            Plataforma.notificar(Aviso(
                chatId = chatId, tipo = TipoAviso.ERROR, titulo = chat?.title ?: "Coder",
                texto = "No se pudo ${if (decision == "deny") "rechazar" else "aprobar"}: ${e.message ?: "sin conexión"}",
                cli = chat?.cli ?: "claude",
            ))
        } finally {
            // Runs on success and on failure alike.
            alTerminar()
        }
    }

    /** Carga el chat con su historial de eventos (para la vista de detalle). */
    fun cargarChat(id: String) = lanzar {
        val det = api.chat(id)
        actualizarChat(det.chat)
        // Replaces the whole event list with the server history, including events already received
        // over the socket.
        eventos[id] = mutableStateListOf<Ev>().apply { addAll(det.events) }
        estados[id] = det.state
    }

    /**
     * Crea el chat y, si hay texto o adjuntos, le manda el primer mensaje. Llama a
     * [alCrear] apenas el chat existe, antes de subir los adjuntos.
     */
    fun nuevoChat(cli: String, proyectoId: String?, texto: String?, adjuntos: List<PickedFile>,
                  repo: String? = null, modo: String? = null, modelo: String? = null,
                  cuentaId: String? = null, alCrear: (String) -> Unit = {}) = lanzar {
        // The repo is only sent when there is no project.
        val c = api.crearChat(cli, proyectoId, cuentaId, modo, modelo, if (proyectoId == null) repo else null)
        actualizarChat(c)
        // An empty list exists before alCrear, so the detail view opens with a list in place.
        eventos[c.id] = mutableStateListOf()
        alCrear(c.id)
        // With text but no attachments, subir is still called with an empty list. A null text is
        // sent as "".
        if (!texto.isNullOrBlank() || adjuntos.isNotEmpty()) {
            val fileIds = api.subir(adjuntos).map { it.id }
            api.enviar(c.id, texto ?: "", fileIds)
        }
    }

    /** Sube los adjuntos y envía el mensaje; [alTerminar] corre solo si el envío salió bien. */
    fun enviar(chatId: String, texto: String, adjuntos: List<PickedFile>, alTerminar: () -> Unit = {}) = lanzar {
        val fileIds = api.subir(adjuntos).map { it.id }
        api.enviar(chatId, texto, fileIds)
        // Skipped if the upload or the send throws.
        alTerminar()
    }

    /** Aprueba o deniega una solicitud. */
    fun decidir(ev: Ev, decision: String) = scope.launch { ev.id?.let { api.decidir(it, decision) } }

    // --- Preferencias ---

    fun cambiarTema(t: String) { tema = t; Plataforma.guardar("tema", t) }
    fun cambiarHuella(activa: Boolean) { huellaActiva = activa; Plataforma.guardar("huella", if (activa) "si" else "no") }

    /** Avisa si hay una versión mayor a la instalada. */
    fun revisarVersion() = scope.launch { api.ultimaVersion()?.let { if (it.versionCode > Plataforma.versionCodigo) nuevaVersion = it } }

    /**
     * Starting again discards any earlier progress for that account.
     */
    fun empezarLogin(cuentaId: String) { logins[cuentaId] = LoginEnCurso(cuentaId) }
}
