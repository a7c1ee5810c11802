/*
 * Runs the app's Api against a host seeded from SEMILLA: one long sequence walks every REST call,
 * with later reads confirming earlier writes, and a second test reads /ws to check that chat
 * turns, approvals and webhook reports are pushed in order. Setup logs in by password and keeps
 * the token in a var that Api's lambda reads on every call, so reassigning it changes the session
 * used by later calls. Each test gets a fresh host, closed afterwards.
 */
package pe.seldenex.coder.stubs

import androidx.test.core.app.ApplicationProvider
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.seldenex.coder.data.Api
import pe.seldenex.coder.data.PickedFile
import pe.seldenex.coder.data.Settings
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.PuenteAndroid

/** El contrato con el host, por la Api de la app contra el sustituto sembrado con stubs/semilla.json. */
@RunWith(RobolectricTestRunner::class)
class ApiAnfitrionTest {
    private lateinit var host: Anfitrion
    /**
     * Read by the Api lambda on every request, so setting it after renovar sends the renewed token
     * from then on.
     */
    private var token: String? = null
    private val api = Api { token }

    @Before fun antes() {
        PuenteAndroid.app = ApplicationProvider.getApplicationContext()
        // iniciar returns an Anfitrion, assigned here, and the host's URL is then saved as the
        // server the Api calls.
        host = Anfitrion(SEMILLA).iniciar()
        Plataforma.guardar("servidor", host.url)
        token = runBlocking { api.ingresarConClave("ana@ejemplo.pe", "clave-ana").token }
    }

    @After fun despues() = host.close()

    /** Cada llamada REST de la Api recibe una respuesta que decodifica, y lo creado o cambiado se ve en la siguiente lectura. */
    @Test fun cadaLlamadaTieneSuRespuesta() = runBlocking {
        host.pausa = 60_000   // ningún turno termina durante la prueba
        assertEquals(host.url + "/auth/login", api.urlIngresoOmnia)
        // The renewed token replaces the old one through the lambda before any other call.
        token = api.renovar().token
        assertEquals("admin", api.me().user.role)
        assertTrue(api.me().clis.getValue("claude").modes.any { it.danger })
        // A delta of 0.0 makes the comparison exact.
        assertEquals(55.0, api.guardarAjustes(Settings(relevoAtPct = 55.0)).relevoAtPct, 0.0)

        // Chats, adjuntos y archivos.
        val c = api.crearChat("claude", "p1", null, "plan", null, null)
        assertEquals("a1", c.account?.id)
        // The file name has quotes and the body is non-ASCII: the adjunto read returns the same
        // bytes, and it shows up below as adjuntos/nota 1.txt with the quotes dropped.
        val sub = api.subir(listOf(PickedFile("nota \"1\".txt", "text/plain", "hola ñ".toByteArray())))
        assertEquals("hola ñ", api.adjunto(sub[0].id).decodeToString())
        api.enviar(c.id, "Revisa el carrito", sub.map { it.id })
        assertEquals("high", api.editarChat(c.id, buildJsonObject { put("effort", "high") }).effort)
        // The chat just created comes first in the list.
        assertEquals(c.id, api.chats().first().id)
        assertEquals("Revisa el carrito", api.chat(c.id).events.first().text)
        assertEquals("Revisa el carrito", api.estado(c.id).s("objetivo"))
        assertTrue(api.archivos(c.id, "").map { it.name }.containsAll(listOf("adjuntos", "tienda-web")))
        assertEquals("hola ñ", api.archivoTexto(c.id, "adjuntos/nota 1.txt"))
        // The listing reports the size, here 500000 bytes, without the file being read.
        assertEquals(500_000L, api.archivos(c.id, "tienda-web/registro").single().size)
        // The accented search term only matches the seeded chat c1.
        assertEquals(listOf("c1"), api.buscar("céntimos").chats.map { it.id })
        assertEquals("a1", api.relevo(c.id, "manual", "a1").account?.id)
        api.detener(c.id)
        api.borrarChat(c.id)
        assertTrue(api.chats().none { it.id == c.id })

        // Proyectos.
        val p = api.crearProyecto("Pagos", listOf("ana/api-pagos", " "), "lima", "Reglas")
        assertEquals("lima", p.nodeId)
        assertEquals("V", api.editarProyecto(p.id, null, "V").verificar)
        api.agregarRepoProyecto(p.id, "https://git.ejemplo.pe/ana/extra.git", "dev")
        assertEquals(listOf("api-pagos", "extra"), api.estadoReposProyecto(p.id).map { it.dir })
        api.quitarRepoProyecto(p.id, "extra")
        api.traerCambiosProyecto(p.id)
        api.moverProyecto(p.id, "local")
        assertEquals("codex", api.iaProyecto(p.id, "codex", "a2").ia)
        // After extra is removed, only api-pagos remains.
        assertEquals(listOf("api-pagos"), api.proyecto(p.id).repos.map { it.dir })
        assertEquals(2, api.proyecto("p1").memoryCount)
        // The seeded project has two memories, so deleting the first leaves one.
        api.borrarMemoria("p1", api.memoria("p1").first().id)
        assertEquals(1, api.memoria("p1").size)
        val m = api.crearMigracion("p1")
        api.revocarMigracion(m.id)
        assertEquals("revocada", api.migraciones("p1").single().estado)
        assertTrue(api.respaldoProyecto("p1").activo)
        assertTrue(api.restaurarProyecto("p1", "lima").remoto)
        api.respaldarAhora()
        assertTrue(api.respaldos().activo)
        // Servers are listed local first, then lima.
        assertEquals(listOf("local", "lima"), api.servidores().map { it.id })
        api.activarNodo("lima", false)
        assertEquals(false, api.nodos().nodes.last().enabled)
        assertEquals(4, api.reposOmnia().size)
        assertEquals(false, api.guardarOmnia(null, "").git)
        assertEquals(false, api.omnia().git)

        // Cuentas, MCP, equipo y reglas comunes.
        val a = api.crearCuenta("antigravity", null, "local")
        assertEquals("Nuevo", api.editarCuenta(a.id, "Nuevo", 3).label)
        assertEquals(null, api.moverCuenta(a.id, null).nodeId)
        api.reiniciarLogin(a.id)
        assertEquals("starting" to "Iniciando sesión de Antigravity…\n", api.estadoLogin(a.id).let { it.status to it.output })
        // Writing __listo__ to the login input finishes the login, so the account reads back as
        // ready.
        api.escribirLogin(a.id, "__listo__")
        assertEquals("ready", api.cuentas().first { it.id == a.id }.status)
        api.liberarLimite(a.id)
        // Usage has one entry per account at this point: a1, a2 and the new one.
        assertEquals(3, api.uso().size)
        val b = api.crearCuenta("codex", "Otra")
        api.reiniciarLogin(b.id)
        api.cancelarLogin(b.id)
        api.borrarCuenta(a.id)
        // Cancelling b's login removed b as well, so deleting a leaves only the two seeded
        // accounts.
        assertEquals(listOf("a1", "a2"), api.cuentas().map { it.id })
        val mcp = api.agregarMcp(buildJsonObject { put("name", "git"); put("command", "mcp-git") })
        assertEquals(false, api.activarMcp(mcp.id, false).enabled)
        api.borrarMcp(mcp.id)
        assertEquals(1, api.mcp().size)
        api.agregarAlEquipo("cira@ejemplo.pe")
        api.quitarDelEquipo("beto@ejemplo.pe")
        // After adding one address and removing another, only the added address remains allowed.
        assertEquals(listOf("cira@ejemplo.pe"), api.equipo().allowed.map { it.email })
        api.guardarHarness("Nuevas reglas")
        assertEquals("Nuevas reglas", api.harness().s("base"))

        // Guardián, tareas, reportes y Portero.
        val bolsa = api.crearBolsa(buildJsonObject { put("nombre", "Prueba"); put("limiteUsd", 1.0) })
        assertEquals("pausada", api.editarBolsa(bolsa.id, buildJsonObject { put("estado", "pausada") }).estado)
        assertEquals(0.0, api.editarBolsa("b1", buildJsonObject { put("reiniciarGasto", true) }).gastadoUsd, 0.0)
        api.borrarBolsa(bolsa.id)
        assertEquals(listOf("b1"), api.bolsas().map { it.id })
        val w = api.crearWebhook("Soporte", "p1")
        // The token is returned only when the webhook is created; later listings give it as null.
        assertTrue(w.token != null && api.webhooks().single().token == null)
        api.borrarWebhook(w.id)
        assertEquals(2, api.avisosGuardian().size)
        assertEquals(3, api.entregables("p1").size)
        val t = api.crearProgramado(buildJsonObject { put("instruccion", "Revisa"); put("tipo", "intervalo"); put("intervaloMin", 30) })
        assertEquals(false, api.editarProgramado(t.id, buildJsonObject { put("activo", false) }).activo)
        api.ejecutarProgramado(t.id)
        // Running the task now adds exactly one run, still reported as corriendo.
        assertEquals("corriendo", api.programados().last().corridas.single().estado)
        api.borrarProgramado(t.id)
        assertEquals("rechazado", api.decidirReporte("r1", "rechazar", "No aplica").estado)
        assertEquals(null, api.asignarProyectoReporte("r1", null).projectId)
        assertEquals("r1", api.reporte("r1").id)
        assertEquals(listOf("r1", "r2"), api.reportes().map { it.id })
        // forzar is passed as true, and the result totals 2 for the repo asked about.
        assertEquals(2, api.portero("api-pagos", forzar = true).total)
        assertTrue(api.preguntarPortero("¿Qué pasa con api-pagos?").contains("Commits sin subir"))
        assertEquals(1L, api.ultimaVersion()?.versionCode)
    }

    /** Por /ws: un turno de chat, una aprobación decidida y un reporte archivado por un webhook llegan en orden. */
    @Test fun losEmpujesLleganPorWs() = runBlocking {
        // A short pause lets turns finish within the test, unlike the long pause of the REST test.
        host.pausa = 50
        // Unlimited capacity means the socket reader never suspends on send, so frames arriving
        // between waits are kept.
        val llegados = Channel<JsonObject>(Channel.UNLIMITED)
        // Each text frame is parsed into a JSON object and queued for esperar.
        val ws = launch { api.client.webSocket(api.urlWs()) { for (f in incoming) if (f is Frame.Text) llegados.send(Json.parseToJsonElement(f.readText()).jsonObject) } }
        // Drops frames until one has type t and, if campo is given, that field equals valor,
        // looked up in ev first and the top level otherwise; for example esperar("chat_status",
        // "status", "idle") skips every event frame. It fails after 5 seconds.
        suspend fun esperar(t: String, campo: String? = null, valor: String? = null): JsonObject = withTimeout(5_000) {
            var m: JsonObject
            do m = llegados.receive() while (m.s("t") != t || (campo != null && (m.o("ev")?.s(campo) ?: m.s(campo)) != valor))
            m
        }
        // Gives the socket time to connect before the first message is sent.
        kotlinx.coroutines.delay(300)
        api.enviar("c2", "Hola", emptyList())
        // The order is asserted by waiting in sequence: the user event, the working status, the
        // assistant reply, then idle.
        esperar("event", "kind", "user"); esperar("chat_status", "status", "working")
        assertEquals("Recibí: «Hola»", esperar("event", "kind", "assistant").o("ev")?.s("text"))
        esperar("chat_status", "status", "idle")

        // A message starting with $ rm -rf produces a dangerous approval left pending, and the
        // chat goes to waiting.
        api.enviar("c2", "$ rm -rf build", emptyList())
        val ap = esperar("event", "kind", "approval").o("ev")!!
        assertEquals(true to "pending", ap.b("danger") to ap.s("status"))
        esperar("chat_status", "status", "waiting")
        api.decidir(ap.s("id")!!, "deny")
        // The same approval id is pushed again, now marked denied, followed by a reply naming the
        // rejected command.
        assertEquals("denied", esperar("event", "id", ap.s("id")).o("ev")?.s("status"))
        assertEquals("Rechazado: `rm -rf build`.", esperar("event", "kind", "assistant").o("ev")?.s("text"))

        val w = api.crearWebhook("Soporte", "p1")
        // The webhook's token goes in the x-coder-token header, and the body's first line becomes
        // the report title.
        api.client.post(w.url) { header("x-coder-token", w.token); setBody("Falla el login\nNo entra nadie") }
        assertEquals("Falla el login" to "p1", esperar("reporte").o("reporte")!!.let { it.s("titulo") to it.s("projectId") })
        // Cancelling the socket coroutine lets runBlocking return.
        ws.cancel()
    }
}
