/*
 * Drives the chat screen for chat c1 through the app's activity and checks both what the screen
 * shows and what reaches app.host, either in its state (read with app.host.ver) or in its request
 * log pedidos. The private helpers wrap waiting with the shared 30 s limit T, tapping by text or
 * content description, and answering the app's activity requests through Robolectric's shadow, so
 * the file picker and dictation return data without another app. Every UI test starts with
 * abrir(), which grants the image permission and opens "Arreglar el carrito". ChatReglasTest
 * checks the pure functions agrupar and resumenHerramientas directly, without a runner.
 */
package pe.seldenex.coder.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.speech.RecognizerIntent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.data.Ev
import pe.seldenex.coder.data.FileEntry
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.stubs.SEMILLA
import pe.seldenex.coder.stubs.Subida
import pe.seldenex.coder.stubs.agregarEvento
import pe.seldenex.coder.stubs.con
import pe.seldenex.coder.stubs.obj
import pe.seldenex.coder.stubs.objetos
import pe.seldenex.coder.stubs.s
import java.io.ByteArrayOutputStream
import java.io.File

/** La semilla con otra cuenta lista de claude, para el relevo manual. */
private val SEMILLA_CHAT = Json.parseToJsonElement(SEMILLA).jsonObject.let {
    // Appends a third account, a3, with platform claude, label Respaldo and status ready, to the
    // seed's cuentas list. control() relies on this label in the manual handover message "Relevo
    // (manual): sigue Respaldo".
    it.con("cuentas" to JsonArray(it.objetos("cuentas") + obj("id" to "a3", "platform" to "claude", "label" to "Respaldo", "status" to "ready")))
}.toString()

/**
 * Time limit in milliseconds shared by every wait in ChatTest through hasta, esperar and tocar.
 */
private const val T = 30_000L

/** La pantalla de un chat y sus archivos, por MainActivity contra el sustituto. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    @get:Rule val app = ReglaApp(SEMILLA_CHAT)
    private val c get() = app.compose

    /** Espera una condición del host o del estado; corre la cola del hilo principal mientras tanto. */
    private fun hasta(cond: () -> Boolean) = app.hasta(T, cond)
    private fun hay(texto: String) = c.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches by substring, so partial texts such as "está trabajando" or "contexto 35 %" are
     * found inside longer labels.
     */
    private fun esperar(texto: String) = app.esperar(texto, T, substring = true)
    /**
     * Waits for an exact match, then clicks only the first node when several share the text.
     */
    private fun tocar(texto: String) {
        app.esperar(texto, T)
        c.onAllNodesWithText(texto).onFirst().performClick()
    }
    private fun icono(desc: String) = c.onNodeWithContentDescription(desc).performClick()
    private fun enviar(texto: String) { c.onNode(hasSetTextAction()).performTextInput(texto); icono("Enviar") }
    /**
     * The !! makes the test fail at once if the host has no chat c1.
     */
    private fun chat() = app.host.ver { chats["c1"]!! }
    /**
     * Keeps the host's POST /api/approvals/ requests in the order they arrived and takes the text
     * between "decision":" and the next quote. For example, a body containing "decision":"allow"
     * yields allow.
     */
    private fun decisiones() = app.host.pedidos.filter { it.startsWith("POST /api/approvals/") }.map { it.substringAfter("\"decision\":\"").substringBefore('"') }
    /**
     * Makes the shadow BiometricManager report that authentication is possible, so the actions
     * that need the fingerprint show a prompt instead of being refused.
     */
    private fun huella() = Shadow.extract<ShadowBiometricManager>(c.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    /** Espera el diálogo de huella y la da por reconocida. */
    private fun reconocer() { hasta { ShadowBiometricPrompt.getCurrentPrompt() != null }; ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
    private fun abrir() {
        // Con el permiso de fotos, la hoja de adjuntos no lo pide (Robolectric no tiene recientes).
        shadowOf(c.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Waits for the context label, so later steps run only after the chat content has
        // rendered.
        tocar("Arreglar el carrito"); esperar("contexto 35 %")
    }

    /** Responde el último pedido de actividad de la app (selector de archivos o dictado). */
    private fun devolver(datos: Intent) {
        // Settles the UI first, so the click that launched the picker or dictation has registered
        // its request. If no request is pending, nextStartedActivityForResult is null and the next
        // line fails.
        c.waitForIdle()
        val sh = shadowOf(c.activity)
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, datos)
        c.waitForIdle()
    }
    /**
     * Writes the bytes to cacheDir/fotos/<nombre> before asking FileProvider for a content URI
     * under the pe.seldenex.coder.archivos authority. That way the app reads a real file, as it
     * would from a picker.
     */
    private fun archivo(nombre: String, bytes: ByteArray) = Intent().setData(FileProvider.getUriForFile(c.activity, "pe.seldenex.coder.archivos",
        File(c.activity.cacheDir, "fotos").apply { mkdirs() }.resolve(nombre).apply { writeBytes(bytes) }))
    /**
     * Compresses a 40×30 ARGB bitmap to PNG at quality 100, giving valid image bytes for photo
     * attachments and uploads.
     */
    private fun png() = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test fun leerYEnviar() {
        abrir()
        esperar("El carrito no suma bien"); esperar("Leyó 1 · editó 1"); esperar("+3")
        // A host-pushed system event with seq 90 and level error must appear in the open chat
        // without reopening it.
        app.host.empujar("event", "chatId" to "c1", "ev" to obj("seq" to 90, "kind" to "system", "level" to "error", "text" to "Sin conexión con el nodo"))
        esperar("Sin conexión con el nodo")
        // Lo dictado se suma a lo escrito, y lo que se escribe después va tras lo dictado.
        c.onNode(hasSetTextAction()).performTextInput("Revisa")
        icono("Dictar")
        // The dictated "el total" is joined to the typed "Revisa" with a space, giving "Revisa el
        // total". The later " hoy" lands after it.
        devolver(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("el total")))
        esperar("Revisa el total")
        c.onNode(hasSetTextAction()).performTextInput(" hoy")
        icono("Adjuntar"); tocar("Documentos"); devolver(archivo("nota.txt", "hola".toByteArray()))
        icono("Enviar")
        // The host's reply echoes the full text and the attached file's name, which shows that
        // text and attachment went in one send.
        esperar("Recibí: «Revisa el total hoy» y 1 archivo: nota.txt")
        icono("Adjuntar"); tocar("Fotos"); devolver(archivo("foto.png", png()))
        icono("Enviar")
        hasta { c.onAllNodesWithContentDescription("Imagen adjunta").fetchSemanticsNodes().isNotEmpty() }
        c.onNodeWithContentDescription("Imagen adjunta").performClick()
        c.onNode(isDialog()).assertExists()
        c.onNode(isDialog()).performClick()
        esperar("Recibí 1 archivo: foto.png")
        // The host delays its replies by 5000 ms, so the first message keeps the chat working and
        // the second one is queued.
        app.host.pausa = 5_000
        enviar("primero"); esperar("está trabajando")
        enviar("segundo"); esperar("1 mensaje(s) en cola")
    }

    @Test fun aprobaciones() {
        abrir()
        enviar("$ ls"); tocar("Sí, ejecutar"); esperar("Aprobado")
        enviar("$ pwd"); tocar("No"); esperar("Rechazado")
        enviar("$ rm -rf tmp"); esperar("Necesita tu aprobación · pide huella")
        huella(); tocar("Sí, ejecutar")
        // The approval for rm -rf tmp is not sent when tapped: only the two earlier decisions
        // exist until the fingerprint is recognized.
        c.waitForIdle(); assertEquals(listOf("allow", "deny"), decisiones())
        reconocer()
        hasta { decisiones().size == 3 }
        enviar("$ date"); tocar("Siempre aquí")
        // "Siempre aquí" is sent as always after the fingerprint-approved allow.
        hasta { decisiones() == listOf("allow", "deny", "allow", "always") }
        // The host then records Bash in the set of always-allowed tools for c1.
        hasta { app.host.ver { "Bash" in siempre["c1"].orEmpty() } }
    }

    @Test fun control() {
        abrir()
        app.host.pausa = 5_000
        enviar("corre las pruebas"); esperar("está trabajando")
        icono("Detener"); esperar("Detenido.")
        tocar("Sonnet"); tocar("Opus")
        // Each control change is checked in the host's chat record, not only on screen.
        hasta { chat().s("model") == "opus" }
        tocar("high")
        hasta { chat().s("effort") == "high" }
        huella(); tocar("Sin permisos")
        // Before recognition the mode is unchanged: a missing mode is read as default.
        c.waitForIdle(); assertEquals("default", chat().s("mode") ?: "default")
        reconocer()
        hasta { chat().s("mode") == "bypassPermissions" }
        tocar("Relevo manual"); esperar("Relevo (manual): sigue Respaldo")
        // Tapping this text must lead to the longer prompt text being shown.
        tocar("Ideas para la portada"); esperar("Dame ideas para la portada")
    }

    @Test fun archivos() {
        abrir()
        icono("Adjuntar"); tocar("Del proyecto"); tocar("tienda-web"); tocar("src"); tocar("Carrito.kt")
        // Choosing a project file in the attach sheet must put its absolute path under /work on
        // screen.
        esperar("/work/tienda-web/src/Carrito.kt")
        icono("Proyecto y archivos"); tocar("Archivos")
        tocar("tienda-web"); tocar("README.md"); esperar("Tienda en línea de ejemplo.")
        icono("Volver"); tocar("registro"); tocar("grande.log")
        // Opening grande.log sets the too-large notice instead of showing the content.
        hasta { app.estado.aviso == "Archivo demasiado grande para verlo aquí" }
    }

    /** Una miniatura que sale de la pantalla a media descarga se vuelve a pedir al volver al chat. */
    @Test fun miniaturaInterrumpida() {
        abrir()
        // El host atiende bajo su cerrojo: tomado, retiene la descarga de la imagen.
        val foto = obj("id" to "u90", "name" to "plano.png", "mime" to "image/png")
        // runBlocking is needed because Mutex.lock suspends. The lock is taken before the event is
        // added, so the first GET of u90 cannot finish.
        runBlocking { app.host.cerrojo.lock() }
        app.host.datos.subidas["u90"] = Subida(foto, png())
        app.host.agregarEvento("c1", obj("kind" to "user", "text" to "mira", "attachments" to listOf(foto)))
        hasta { "GET /api/uploads/u90" in app.host.pedidos }
        // Leaving the chat while the download is still held by the lock.
        c.runOnIdle { app.estado.atras() }
        c.waitForIdle()
        // The host lock is released only after the screen is gone, so the first download ends with
        // no screen to show it.
        app.host.cerrojo.unlock()
        tocar("Arreglar el carrito")
        hasta { c.onAllNodesWithContentDescription("Imagen adjunta").fetchSemanticsNodes().isNotEmpty() }
    }

    /** ClicArchivo: una carpeta abre otra pantalla; un archivo se lee solo por debajo de 400 000 bytes. */
    @Test fun clicArchivoSegunTamano() {
        abrir()
        val abierto = mutableStateOf<Pair<String, String>?>(null)
        // ClicArchivo returns an action that is invoked here with (). A size of exactly 400 000 is
        // refused at once, so the notice can be asserted without waiting.
        c.runOnUiThread { ClicArchivo("tienda-web", FileEntry("README.md", size = 400_000), app.estado, "c1", abierto)() }
        assertEquals("Archivo demasiado grande para verlo aquí", app.estado.aviso)
        c.runOnUiThread { ClicArchivo("tienda-web", FileEntry("README.md", size = 399_999), app.estado, "c1", abierto)() }
        // 399 999 bytes passes the limit, and the read is asynchronous, hence the wait. Path and
        // content come back as a pair.
        hasta { abierto.value == ("tienda-web/README.md" to "# Tienda\n\nTienda en línea de ejemplo.\n") }
        c.runOnUiThread { ClicArchivo("tienda-web", FileEntry("src", dir = true), app.estado, "c1", abierto)() }
        // A directory navigates to the files screen with the parent and the name joined as
        // tienda-web/src.
        assertEquals(Pantalla.Archivos("c1", "tienda-web/src"), app.estado.actual)
    }
}

/** agrupar y resumenHerramientas: cómo se juntan los eventos de herramientas. */
class ChatReglasTest {
    private fun ev(seq: Long, kind: String, cat: String? = null) = Ev(seq = seq, kind = kind, cat = cat)

    @Test fun agruparJuntaLasHerramientasSeguidasYSaltaLoDesconocido() {
        val items = agrupar(listOf(ev(1, "tool", "read"), ev(2, "thinking"), ev(3, "tool", "edit"), ev(4, "user"),
            ev(5, "approval"), ev(6, "system"), ev(7, "tool", "run"), ev(8, "tool", "mcp")))
        // Tools 1 and 3 form one group despite the thinking event 2 between them. Each key is a
        // letter plus the seq of the first event: user 4 gives m4, approval 5 gives a5, system 6
        // gives s6, and tools 7 and 8 give h7.
        assertEquals(listOf("h1", "m4", "a5", "s6", "h7"), items.map { it.clave })
        assertEquals("Leyó 1 · editó 1", resumenHerramientas((items[0] as Item.Herramientas).lista))
        // A run plus an mcp tool counts as "Ejecutó 1" and "1 más".
        assertEquals("Ejecutó 1 · 1 más", resumenHerramientas((items[4] as Item.Herramientas).lista))
        assertEquals("", resumenHerramientas(emptyList()))
        // A list with only thinking events yields no items.
        assertNull(agrupar(listOf(ev(1, "thinking"))).firstOrNull())
    }
}
