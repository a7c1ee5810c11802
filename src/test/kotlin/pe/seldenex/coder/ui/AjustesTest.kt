package pe.seldenex.coder.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.PuenteAndroid
import pe.seldenex.coder.stubs.Almacen
import pe.seldenex.coder.stubs.SEMILLA
import pe.seldenex.coder.stubs.b
import pe.seldenex.coder.stubs.d
import pe.seldenex.coder.stubs.s
import pe.seldenex.coder.stubs.textos

/** La semilla con el servidor extra ya listo (con imagen), para poder elegirlo al crear una cuenta. */
private val SEMILLA_AJUSTES = SEMILLA.replace("\"imagen\": false", "\"imagen\": true").also { require(it != SEMILLA) }

@RunWith(RobolectricTestRunner::class)
class AjustesTest {
    /** Sin huella: la app abre sin bloquearse (antes de que ReglaApp abra MainActivity). */
    @get:Rule(order = 0) val sinHuella = object : ExternalResource() {
        override fun before() { PuenteAndroid.app = ApplicationProvider.getApplicationContext(); Plataforma.guardar("huella", "no") }
    }
    @get:Rule(order = 1) val app = ReglaApp(SEMILLA_AJUSTES)
    private val c get() = app.compose

    private fun abrir() {
        app.esperar("Ajustes"); c.onNodeWithText("Ajustes").performClick(); app.esperar("Apariencia y seguridad")
    }
    /** Desliza la lista de ajustes hasta [texto]. */
    private fun lista(texto: String) = c.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto))
    /** Toca el último nodo con [texto] (el de la hoja abierta, si la hay); [primero] toca el primero. */
    private fun tocar(texto: String, primero: Boolean = false) {
        app.esperar(texto); c.onAllNodesWithText(texto).let { if (primero) it[0] else it.onLast() }.performClick()
    }
    /** Escribe en el campo vacío cuyo marcador es [marcador] (el campo que lo cubre). */
    private fun escribir(marcador: String, texto: String) {
        app.esperar(marcador)
        val m = c.onAllNodesWithText(marcador).onLast().fetchSemanticsNode().boundsInRoot.center
        val n = c.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().first { it.boundsInRoot.contains(m) }
        c.onNode(SemanticsMatcher("campo ${n.id}") { it.id == n.id }).performTextInput(texto)
    }
    private fun hasta(condicion: () -> Boolean) = c.waitUntil(10_000) { condicion() }
    private fun <T> host(bloque: Almacen.() -> T): T = app.host.ver(bloque)

    /** El interruptor de la fila cuyo título es [titulo]: lo tocable más a la derecha a su altura. */
    private fun interruptor(titulo: String): SemanticsNodeInteraction {
        val fila = c.onNodeWithText(titulo).fetchSemanticsNode().boundsInRoot
        val n: SemanticsNode = c.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left > fila.right && it.boundsInRoot.center.y in fila.top..(fila.bottom + fila.height * 2) }
            .maxBy { it.boundsInRoot.left }
        return c.onNode(SemanticsMatcher("nodo ${n.id}") { it.id == n.id })
    }

    @Test fun cuentasConSuLogin() {
        abrir(); lista("Trabajo")
        // Por plataforma: la de Claude (Personal) va antes que la de Codex (Trabajo).
        assertTrue(c.onNodeWithText("Personal").fetchSemanticsNode().boundsInRoot.top <
            c.onNodeWithText("Trabajo").fetchSemanticsNode().boundsInRoot.top)
        tocar("+ Cuenta"); app.esperar("Nueva cuenta")
        c.onNodeWithText("Codex").performClick()
        escribir("Nombre (p. ej. Max personal)", "Cuenta nueva")
        tocar("Nodo Lima"); tocar("Agregar y conectar")
        app.esperar("Conectar Codex"); app.esperar("Abrir ChatGPT")
        val id = host { cuentas.values.first { it.s("label") == "Cuenta nueva" } }.let { assertEquals("lima", it.s("nodeId")); it.s("id")!! }
        val codigo = Regex("[A-Z0-9]{4,}-[A-Z0-9]{4,}").find(host { logins[id]!!.s("output")!! })!!.value
        app.esperar(codigo)
        tocar("Ya inicié sesión")
        app.esperar("Cuenta conectada: los chats ya pueden usarla.")
        assertEquals("ready", host { cuentas[id]!!.s("status") })
        tocar("Listo")
        hasta { c.onAllNodesWithText("Cuenta nueva").fetchSemanticsNodes().isNotEmpty() }
    }
}
