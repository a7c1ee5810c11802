// Sustituto simple del servidor anfitrión de Coder, solo para pruebas y ensayos: no es el servidor real.
// Responde cada pedido que hace la Api de la app (REST + /ws) con lo que guarda en memoria: arranca de una
// semilla JSON (stubs/semilla.json o la que arme una prueba) y calcula cada respuesta de los pedidos recibidos.
package pe.seldenex.coder.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.util.Collections

/** Semilla de las pruebas y del comando de arranque. */
val SEMILLA: String get() = File("stubs/semilla.json").readText()

/** Un pedido rechazado: se responde `{"error": mensaje}` con ese código 4xx. */
class Rechazo(val codigo: Int, mensaje: String) : Exception(mensaje)
fun rechazar(codigo: Int, mensaje: String): Nothing = throw Rechazo(codigo, mensaje)

/** Respuesta que no es JSON: bytes con su tipo, o una redirección a [ir]. */
class Crudo(val bytes: ByteArray = ByteArray(0), val tipo: ContentType = ContentType.Application.OctetStream, val ir: String? = null)

/** Lo que una ruta ve de su pedido: parámetros, consulta, cuerpo JSON y el usuario de la sesión. */
class Pedido(val call: ApplicationCall, val cuerpo: JsonObject, val bytes: ByteArray, val email: String?) {
    fun p(nombre: String) = call.parameters[nombre]!!
    fun q(nombre: String) = call.request.queryParameters[nombre]
    /** Texto obligatorio del cuerpo; en blanco o ausente es un 400. */
    fun pide(campo: String) = cuerpo.s(campo)?.takeIf { it.isNotBlank() } ?: rechazar(400, "Falta $campo")
}

/**
 * El sustituto: un servidor ktor (CIO) en 127.0.0.1 y un puerto libre.
 *
 *     Anfitrion(SEMILLA).iniciar().use { host -> … host.url … }
 *
 * Lectura del estado para las pruebas: `host.ver { chats.values … }` corre el bloque sobre el [Almacen] bajo el
 * mismo cerrojo que los pedidos; `host.pedidos` lista lo recibido ("POST /api/chats {…}").
 */
class Anfitrion(semilla: String) : AutoCloseable {
    val datos = Almacen(semilla)
    /** Pausa entre los pasos de un turno de chat o de un inicio de sesión (ms). */
    @Volatile var pausa = 300L
    val pedidos: MutableList<String> = Collections.synchronizedList(mutableListOf())

    lateinit var url: String; private set
    internal val cerrojo = Mutex()
    internal val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** El turno en juego de cada chat (para detenerlo). */
    internal val turnos = mutableMapOf<String, Job>()
    private val sockets: MutableSet<DefaultWebSocketServerSession> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private val cola = Channel<String>(Channel.UNLIMITED)
    private var servidor: EmbeddedServer<*, *>? = null

    fun iniciar(puerto: Int = 0): Anfitrion {
        val srv = embeddedServer(CIO, port = puerto, host = "127.0.0.1") {
            install(WebSockets) { pingPeriodMillis = 15_000 }
            routing {
                rutasCuenta(this)
                rutasChats(this)
                rutasProyectos(this)
                rutasGuardian(this)
                webSocket("/ws") {
                    val token = call.request.queryParameters["token"]
                    if (cerrojo.withLock { datos.sesiones[token] } == null) {
                        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Sesión inválida")); return@webSocket
                    }
                    sockets += this
                    try { incoming.consumeEach { } } finally { sockets -= this }
                }
            }
        }.start(wait = false)
        servidor = srv
        url = "http://127.0.0.1:" + runBlocking { srv.engine.resolvedConnectors().first().port }
        // Un solo repartidor: los mensajes llegan a cada cliente en el orden en que se empujaron.
        alcance.launch {
            for (m in cola) sockets.toList().forEach { runCatching { it.send(Frame.Text(m)) } }
        }
        return this
    }

    /** Un token válido para un usuario de la semilla. */
    fun sesionPara(email: String): String = runBlocking { cerrojo.withLock { abrirSesion(email) } }

    internal fun abrirSesion(email: String): String {
        require(datos.usuarios.any { it.s("email") == email }) { "$email no está en la semilla" }
        return ("ses-" + java.util.UUID.randomUUID()).also { datos.sesiones[it] = email }
    }

    /** Empuja un mensaje JSON crudo a cada cliente de /ws. */
    fun empujar(mensaje: String) { cola.trySend(mensaje) }
    fun empujar(t: String, vararg campos: Pair<String, Any?>) = empujar(obj("t" to t, *campos).toString())

    /** Corre [bloque] sobre el almacén bajo el cerrojo (para leer el estado desde una prueba). */
    fun <T> ver(bloque: Almacen.() -> T): T = runBlocking { cerrojo.withLock { datos.bloque() } }

    override fun close() {
        servidor?.stop(0, 300)
        alcance.cancel()
    }

    // --- Rutas ---

    /**
     * Una ruta JSON: lee el cuerpo, pide sesión en /api (salvo [publica]), corre [bloque] bajo el cerrojo y
     * responde su resultado como JSON; un [Rechazo] se responde `{"error": …}` con su código.
     */
    internal fun Route.api(metodo: HttpMethod, camino: String, publica: Boolean = false, bloque: suspend Pedido.() -> Any?) {
        route(camino, metodo) { handle { responder(publica, bloque) } }
    }

    private suspend fun RoutingContext.responder(publica: Boolean, bloque: suspend Pedido.() -> Any?) {
        val bytes = runCatching { call.receive<ByteArray>() }.getOrDefault(ByteArray(0))
        val json = call.request.headers["Content-Type"]?.startsWith("application/json") == true
        val texto = if (json) bytes.decodeToString() else if (bytes.isEmpty()) "" else "(${bytes.size} bytes)"
        pedidos += "${call.request.httpMethod.value} ${call.request.uri} $texto".trimEnd()
        val resultado: Pair<Int, Any?> = try {
            val cuerpo = if (!json || texto.isBlank()) obj()
                else runCatching { Json.parseToJsonElement(texto).jsonObject }.getOrNull() ?: rechazar(400, "JSON inválido")
            cerrojo.withLock {
                val email = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let { datos.sesiones[it] }
                if (!publica && email == null) rechazar(401, "Sesión vencida. Vuelve a entrar.")
                200 to Pedido(call, cuerpo, bytes, email).bloque()
            }
        } catch (r: Rechazo) {
            r.codigo to obj("error" to r.message)
        }
        val (codigo, respuesta) = resultado
        when {
            respuesta is Crudo && respuesta.ir != null -> call.respondRedirect(respuesta.ir)
            respuesta is Crudo -> call.respondBytes(respuesta.bytes, respuesta.tipo)
            else -> call.respondText(js(respuesta).toString(), ContentType.Application.Json, HttpStatusCode.fromValue(codigo))
        }
    }
}
