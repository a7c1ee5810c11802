/*
 * Drives a real AppState against the Anfitrion stub and checks what it does with each /ws push and
 * each refresh. arrancar builds a fresh scope on the main dispatcher, a seeded host, preferences
 * and a stored session. It then waits until the initial load has reached a given request. turno
 * pushes a numbered chat_context marker and waits for AppState to apply it, so every earlier push
 * has been handled before an assertion. Notifications are read from Robolectric's shadow
 * NotificationManager.
 */
package pe.seldenex.coder.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.PuenteAndroid
import pe.seldenex.coder.stubs.Anfitrion
import pe.seldenex.coder.stubs.js
import pe.seldenex.coder.stubs.obj

/** AppState contra el sustituto: lo que hace con cada empuje de /ws y lo que refrescarTodo guarda. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Starts as a plain scope with no dispatcher, so despues can cancel something even before
     * arrancar has run.
     */
    private var alcance = CoroutineScope(SupervisorJob())
    private lateinit var host: Anfitrion
    private lateinit var estado: AppState

    /** Arranca el sustituto y un AppState con sesión; espera la carga y la conexión. */
    private fun arrancar(semilla: String = SEMILLA_DATOS, ultimo: String = "GET /api/reportes") {
        // Tears down any previous run first, so calling arrancar twice in one test cancels the old
        // AppState and closes the old host.
        despues()
        // Main.immediate puts AppState's work on the main looper, which esperar drains with
        // idle().
        alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        PuenteAndroid.app = app
        // Granted before AppState exists, so the notification assertions can read from the shadow
        // manager.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host = Anfitrion(semilla).iniciar().apply { pausa = 0 }
        Plataforma.guardar("servidor", host.url)
        Plataforma.guardar("huella", "no")   // sin bloqueo por huella
        Plataforma.guardarSecreto("sesion", host.sesionPara("ana@coder.pe"))
        estado = AppState(alcance)
        // The default ultimo, "GET /api/reportes", marks the last step of the full load. A test
        // whose load stops earlier passes another prefix.
        esperar { estado.conectado && synchronized(host.pedidos) { host.pedidos.count { it.startsWith(ultimo) } } >= 1 }
        turno()
    }

    /**
     * The isInitialized check covers a despues that runs before any host was created.
     */
    @After fun despues() { alcance.cancel(); if (::host.isInitialized) host.close() }

    /**
     * Each pass drains the main looper, then tests the condition. The loop fails through check
     * once ms has passed, and otherwise sleeps 10 ms so host threads can progress. esperar { true
     * } therefore means "drain the looper once".
     */
    private fun esperar(ms: Long = 10_000, hasta: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (hasta()) return
            check(System.currentTimeMillis() < fin) { "No se cumplió a tiempo" }
            Thread.sleep(10)
        }
    }

    /**
     * Espera a que AppState atienda lo empujado antes: un chat_context detrás marca el turno (se repite
     * por si el socket recién abierto aún no estaba en la lista del sustituto).
     */
    private var marca = 0
    private fun turno() {
        // Every call uses a new number as contextPct, so a marker left over from an earlier turno
        // cannot satisfy this one: the second turno waits for contextPct == 2.
        val n = ++marca
        val listo = { estado.chats.firstOrNull { it.id == "c1" }?.contextPct == n }
        // Up to 20 pushes of 500 ms each, about 10 s, before giving up. After a match, five more
        // drains 10 ms apart let any follow-up work land.
        repeat(20) {
            host.empujar("chat_context", "chatId" to "c1", "contextPct" to n)
            // runCatching turns the timeout from esperar into a retry instead of a failure.
            if (runCatching { esperar(500, listo) }.isSuccess) { repeat(5) { esperar { true }; Thread.sleep(10) }; return }
        }
        error("El turno no llegó")
    }

    private fun empujar(t: String, vararg campos: Pair<String, Any?>) { host.empujar(t, *campos); turno() }

    private fun chat(id: String) = estado.chats.first { it.id == id }

    /**
     * Leaves out notifications titled "Coder", so the counts cover only the rest.
     */
    private fun avisos(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) != "Coder" }
    private fun Notification.texto() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Trace: working posts nothing. Idle posts one notice titled "Claude · Arreglar login", whose
     * text is the last assistant message with its whitespace collapsed, "Listo:\n  el   login"
     * becoming "Listo: el login". An error then replaces it with the error event's text.
     */
    @Test fun lasTransicionesAvisanSoloAlTerminarOFallar() {
        arrancar()
        empujar("event", "chatId" to "c1", "ev" to obj("seq" to 50, "kind" to "assistant", "text" to "Listo:\n  el   login"))
        empujar("chat_status", "chatId" to "c1", "status" to "working")
        assertEquals("working", chat("c1").status)
        assertTrue(avisos().isEmpty())

        empujar("chat_status", "chatId" to "c1", "status" to "idle")
        assertEquals("Claude · Arreglar login", avisos().single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Listo: el login", avisos().single().texto())

        empujar("event", "chatId" to "c1", "ev" to obj("seq" to 51, "kind" to "system", "level" to "error", "text" to "Se acabó la cuota"))
        empujar("chat_status", "chatId" to "c1", "status" to "error")
        assertEquals("Se acabó la cuota", avisos().single().texto())
        // De error a idle no es "terminó": no hay aviso nuevo ni se quita el de error.
        empujar("chat_status", "chatId" to "c1", "status" to "idle")
        assertEquals("Se acabó la cuota", avisos().single().texto())

        // Esperando: cuenta al menos una aprobación, sin aviso de transición.
        empujar("chat_status", "chatId" to "c1", "status" to "waiting")
        // Waiting is asserted through the chat's fields only, and no new notice is checked here.
        assertTrue(chat("c1").esperando && chat("c1").pendingApprovals >= 1)
        // Con el chat a la vista, terminar quita su aviso y no avisa.
        estado.enPrimerPlano = true
        // With the app in the foreground and c1 open, the following idle must leave no notice at
        // all.
        estado.abrirChat("c1")
        empujar("chat_status", "chatId" to "c1", "status" to "idle")
        assertTrue(avisos().isEmpty())
    }

    /**
     * A pending approval posts a notice with Permitir and Rechazar. Pushing the same seq again
     * posts nothing. A dangerous one offers only the open-to-approve action, and its allowed
     * update on the same seq removes the notice.
     */
    @Test fun unaAprobacionPendienteAvisaConBotonesSalvoSiEsPeligrosa() {
        arrancar()
        val pendiente = obj("seq" to 60, "kind" to "approval", "status" to "pending", "id" to "ap1", "summary" to "npm test")
        empujar("event", "chatId" to "c1", "ev" to pendiente)
        val aviso = avisos().single()
        assertEquals("Pide permiso: npm test", aviso.texto())
        assertEquals(listOf("Permitir", "Rechazar"), aviso.actions.map { it.title.toString() })
        // El mismo evento otra vez (mismo seq) no vuelve a avisar; decidido, el aviso se quita.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        empujar("event", "chatId" to "c1", "ev" to pendiente)
        assertTrue(avisos().isEmpty())
        empujar("event", "chatId" to "c1", "ev" to obj("seq" to 61, "kind" to "approval", "status" to "pending", "id" to "ap2", "summary" to "rm -rf", "danger" to true))
        assertEquals(listOf("Abrir para aprobar con huella"), avisos().single().actions.map { it.title.toString() })
        empujar("event", "chatId" to "c1", "ev" to obj("seq" to 61, "kind" to "approval", "status" to "allowed", "id" to "ap2"))
        assertTrue(avisos().isEmpty())
        // Seq 61 appears once because the allowed event replaced the pending one in the chat's
        // event list.
        assertEquals(listOf(60L, 61L), estado.eventos["c1"]!!.filter { it.kind == "approval" }.map { it.seq })
    }

    @Test fun losEmpujesCambianChatsEventosYReportes() {
        arrancar()
        empujar("chat", "chat" to obj("id" to "c2", "title" to "Nuevo", "cli" to "codex", "status" to "working"))
        empujar("chat", "chat" to obj("id" to "c1", "title" to "Login arreglado", "cli" to "claude"))
        // The new c2 ends up ahead of c1, and the c1 push only changes its title.
        assertEquals(listOf("c2" to "Nuevo", "c1" to "Login arreglado"), estado.chats.map { it.id to it.title })

        // Un evento con el mismo seq reemplaza al anterior; seq 0 siempre se agrega.
        empujar("event", "chatId" to "c2", "ev" to obj("seq" to 7, "kind" to "tool", "name" to "Bash", "status" to "running"))
        empujar("event", "chatId" to "c2", "ev" to obj("seq" to 7, "kind" to "tool", "name" to "Bash", "output" to "ok"))
        empujar("event", "chatId" to "c2", "ev" to obj("kind" to "system", "text" to "a"))
        empujar("event", "chatId" to "c2", "ev" to obj("kind" to "system", "text" to "b"))
        // The second seq 7 push replaced the first, leaving output "ok". The two events without
        // seq count as seq 0 and are both kept.
        assertEquals(listOf(7L to "ok", 0L to null, 0L to null), estado.eventos["c2"]!!.map { it.seq to it.output })

        empujar("chat_deleted", "chatId" to "c2")
        assertEquals(listOf("c1"), estado.chats.map { it.id })
        assertNull(estado.eventos["c2"])

        // Waits for the initial load to fill the list, so the pushes below are applied to r1 and
        // are not overwritten by that load.
        esperar { estado.reportes.isNotEmpty() }
        empujar("reporte", "reporte" to obj("id" to "r2", "titulo" to "Botón roto"))
        empujar("reporte", "reporte" to obj("id" to "r1", "titulo" to "Falla al pagar", "estado" to "aprobado"))
        // r2 came without estado and ends up as "nuevo"; r1 is updated and not duplicated.
        assertEquals(listOf("r2" to "nuevo", "r1" to "aprobado"), estado.reportes.map { it.id to it.estado })
    }

    @Test fun elLoginAvanzaYAlQuedarListoRecargaLasCuentas() {
        arrancar()
        empujar("login", "accountId" to "a2", "status" to "starting", "chunk" to "Abre ", "url" to "http://no.seguro")
        empujar("login", "accountId" to "a2", "chunk" to "el enlace", "url" to "https://omnia.example/login")
        val login = estado.logins["a2"]!!
        // The chunks are joined in order, "Abre " + "el enlace". The url field holds the later
        // URL, and accounts stay at a1 while the login runs.
        assertEquals("Abre el enlace", login.salida)
        assertEquals("https://omnia.example/login", login.url)
        assertEquals(listOf("a1"), estado.cuentas.map { it.id })

        // Adds a2 to the host first, so that when ready arrives the reloaded account list has two
        // entries.
        host.ver { cuentas["a2"] = obj("id" to "a2", "platform" to "codex", "label" to "Codex", "status" to "ready") }
        empujar("login", "accountId" to "a2", "status" to "ready")
        esperar { estado.cuentas.size == 2 }
        assertEquals("ready", login.estado)
    }

    @Test fun salirMientrasSeRenuevaNoDevuelveLaSesion() {
        arrancar()
        // Otra entrada, cuya renovación retiene el host (atiende bajo su cerrojo) hasta después de salir.
        val sesion = host.sesionPara("ana@coder.pe")
        // Holding the host's lock keeps the refresh started by recibirToken unanswered. The count
        // of 2 includes the refresh from the first start.
        runBlocking { host.cerrojo.lock() }
        estado.recibirToken(sesion)
        esperar { synchronized(host.pedidos) { host.pedidos.count { it.startsWith("POST /auth/refresh") } } == 2 }
        estado.salir()
        host.cerrojo.unlock()
        host.ver { }
        // The wait is meant to time out. A token appearing within 1 s would still fail the
        // assertNull below.
        runCatching { esperar(1_000) { estado.token != null } }
        assertNull(estado.token)
        assertNull(Plataforma.leerSecreto("sesion"))
    }

    /**
     * Parses the seed, merges the map returned by cambio over it (with +, the changed keys win)
     * and serializes the result through js.
     */
    private fun semillaCon(cambio: JsonObject.() -> Map<String, Any?>): String {
        val s = Json.parseToJsonElement(SEMILLA_DATOS).jsonObject
        return js(s + s.cambio()).toString()
    }

    @Test fun refrescarTodoGuardaLoQueCargoAntesDeUnaFalla() {
        // Reportes ilegibles: lo demás se carga y el aviso no aparece.
        arrancar(semillaCon { mapOf("reportes" to listOf(obj("id" to "r9", "createdAt" to "ayer"))) })
        assertEquals(listOf("c1"), estado.chats.map { it.id })
        assertEquals(listOf("p1"), estado.proyectos.map { it.id })
        assertEquals(listOf("a1"), estado.cuentas.map { it.id })
        assertTrue(estado.reportes.isEmpty())
        assertNull(estado.aviso)

        // Un proyecto ilegible: quedan los chats, no se cargan cuentas ni reportes, y se avisa.
        arrancar(semillaCon { mapOf("proyectos" to listOf(obj("id" to "p1", "name" to "Web"), obj("id" to "p2"))) }, "GET /api/projects")
        esperar { estado.aviso != null }
        assertEquals(listOf("c1"), estado.chats.map { it.id })
        assertTrue(estado.proyectos.isEmpty() && estado.cuentas.isEmpty() && estado.reportes.isEmpty())

        // Sesión rechazada (401): se cierra la sesión y se vacía lo cargado.
        host.ver { sesiones.clear() }
        estado.refrescar()
        esperar { estado.token == null }
        assertTrue(estado.chats.isEmpty())
    }
}
