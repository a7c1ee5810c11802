/*
 * Exercises the home screen with a saved session. It checks the vertical order of projects and
 * chats, navigation to the other screens and back, creating chats and projects, search, and the
 * comparator that orders chats. The helpers read node positions (arriba), tap the last match after
 * trying to scroll (tocar), find a text field by a sibling text (campo) and wait until
 * app.estado.actual equals a screen (en). The UI tests wait for seeded chat titles before acting
 * and confirm results in the host's records through app.host.ver.
 */
package pe.seldenex.coder.ui

import android.content.Intent
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.stubs.s

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @get:Rule val app = ReglaApp()

    /**
     * Top edge, in root coordinates, of the first node with the text. A smaller value means higher
     * on the screen.
     */
    private fun arriba(texto: String) = app.compose.onAllNodesWithText(texto).onFirst().fetchSemanticsNode().boundsInRoot.top
    private fun tocar(texto: String) {
        // The last match is the copy inside an open sheet, if any. performScrollTo throws when the
        // node is not in a scrollable container, and runCatching ignores that.
        val n = app.compose.onAllNodesWithText(texto).onLast()
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    /**
     * Finds the text field whose sibling holds the given marker text.
     */
    private fun campo(marcador: String) = app.compose.onNode(hasSetTextAction() and hasAnySibling(hasText(marcador)))
    private fun en(p: Pantalla) = app.hasta(10_000) { app.estado.actual == p }

    private fun huella() = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    @Test fun inicioAgrupaPorProyectoYLlevaALasDemasPantallas() {
        app.esperar("Ideas para la portada")
        // Tienda, su chat, y luego los chats sin proyecto.
        assertTrue(listOf("Tienda", "Arreglar el carrito", "Sin proyecto", "Ideas para la portada").map(::arriba).zipWithNext().all { (a, b) -> a < b })
        // The push waits for the connection, so the chat_status event is sent to a connected app.
        app.hasta { app.estado.conectado }
        app.host.empujar("chat_status", "chatId" to "c2", "status" to "waiting")
        app.esperar("Esperando tu respuesta")
        for ((texto, p) in listOf("Arreglar el carrito" to Pantalla.Chat("c1"), "Tareas" to Pantalla.Tareas, "Portero" to Pantalla.Portero,
                "Reportes" to Pantalla.Reportes, "Ajustes" to Pantalla.Ajustes)) {
            // Each tap must reach its screen. Going back runs on the UI thread, and the home list
            // must show again before the next entry.
            tocar(texto); en(p)
            app.compose.runOnIdle { app.estado.atras() }
            app.esperar("Ideas para la portada")
        }
    }

    @Test fun nuevoChatConLoCompartidoYModoPeligrosoConHuella() {
        app.esperar("Arreglar el carrito")
        // Otra app comparte un archivo: queda listo para el chat nuevo.
        val uri = Uri.parse("content://otra.app.archivos/nota.txt")
        // Registers the content so the app can open a stream for this URI when it handles the
        // share.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, "hola".byteInputStream())
        app.nuevoIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri))
        // The shared file is held in estado.compartidos until a chat is created.
        assertEquals(1, app.estado.compartidos.size)
        tocar("Nuevo chat"); app.esperar("Herramienta")
        tocar("Codex"); tocar("ana/api-pagos")
        tocar("Pide permiso"); app.esperar("Modo y modelo")
        tocar("Medio"); tocar("Trabajo")
        // El modo peligroso pide la huella: cancelada, el modo queda; reconocida, cambia.
        huella(); tocar("Automático total")
        app.hasta { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelada")
        app.esperar("Pregunta antes de actuar")
        tocar("Automático total")
        app.hasta { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.esperar("Actúa sin preguntar")
        // Closes the sheet through the last Cerrar control, the one inside it.
        app.compose.onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        app.escribir("¿Qué hacemos?", "Hola")
        tocar("Crear chat")
        app.hasta { app.estado.actual is Pantalla.Chat }
        val id = (app.estado.actual as Pantalla.Chat).id
        val chat = app.host.ver { chats[id]!! }
        // The host's new chat must hold the chosen tool, model, mode, account and repo, in that
        // order.
        assertEquals(listOf("codex", "codex-medio", "full-auto", "a2", "ana/api-pagos"),
            listOf("cli", "model", "mode", "accountId", "repo").map { chat.s(it) })
        app.esperar("Recibí: «Hola» y 1 archivo: archivo")
        // Creating the chat sends the shared file and then empties compartidos.
        assertTrue(app.estado.compartidos.isEmpty())
    }

    @Test fun nuevoProyectoConReposYServidor() {
        app.esperar("Arreglar el carrito")
        tocar("Nuevo proyecto"); app.esperar("Nombre del proyecto")
        app.escribir("Nombre del proyecto", "Pagos")
        tocar("ana/api-pagos"); tocar("Nodo Lima")
        tocar("Crear proyecto")
        app.hasta { app.host.ver { proyectos.values.any { it.s("name") == "Pagos" } } }
        val p = app.host.ver { proyectos.values.first { it.s("name") == "Pagos" } }
        // The host stores the chosen node as node_id lima and the chosen repo in the project's
        // repo list.
        assertEquals("lima" to listOf("ana/api-pagos"), p.s("node_id") to app.host.ver { repos[p.s("id")]!!.map { it.s("repo") } })
        // The creation sheet has closed once its button is gone.
        app.hasta { app.compose.onAllNodesWithText("Crear proyecto").fetchSemanticsNodes().isEmpty() }
        app.esperar("Pagos")
    }

    @Test fun buscarMuestraChatsYMemoriaYAbreLoHallado() {
        app.esperar("Arreglar el carrito")
        // La búsqueda vive en la pantalla: al volver, se busca de nuevo.
        for ((hallado, p) in listOf("Listo: el carrito suma en céntimos." to Pantalla.Chat("c1"),
                "El carrito suma en céntimos." to Pantalla.Proyecto("p1"))) {
            // The query is typed again on each pass because the search text does not survive
            // leaving the screen.
            campo("Buscar en chats y memoria").performTextInput("céntimos")
            app.esperar(hallado)
            tocar(hallado)
            en(p)
            app.compose.runOnIdle { app.estado.atras() }
            app.esperar("Arreglar el carrito")
        }
        campo("Buscar en chats y memoria").performTextInput("zzz")
        app.esperar("Sin coincidencias.")
    }

    // --- Reglas ---

    @Test fun ordenEsperandoPrimeroYLuegoLoReciente() {
        fun chat(id: String, status: String, t: Long, pendientes: Int = 0) =
            ChatView(id, id, "claude", status = status, updatedAt = t, pendingApprovals = pendientes)
        // Expected order: the two that need attention come first, aprobar (pending approval,
        // updatedAt 2) and then espera (waiting, updatedAt 0). After them come nuevo (3) before
        // viejo (1), by newest update.
        val orden = listOf(chat("viejo", "idle", 1), chat("nuevo", "working", 3), chat("espera", "waiting", 0),
            chat("aprobar", "working", 2, pendientes = 1))
            .sortedWith(ThenByUpdatedDescending(ChatEsperandoComparator())).map { it.id }
        assertEquals(listOf("aprobar", "espera", "nuevo", "viejo"), orden)
    }

}
