package pe.seldenex.coder.ui

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.data.BusquedaMemoria
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.stubs.objetos
import pe.seldenex.coder.stubs.s

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @get:Rule val app = ReglaApp()

    private fun arriba(texto: String) = app.compose.onAllNodesWithText(texto).onFirst().fetchSemanticsNode().boundsInRoot.top
    private fun tocar(texto: String) {
        val n = app.compose.onAllNodesWithText(texto).onLast()
        runCatching { n.performScrollTo() }
        n.performClick()
    }
    private fun campo(marcador: String) = app.compose.onNode(hasSetTextAction() and hasAnySibling(hasText(marcador)))
    private fun en(p: Pantalla) = app.compose.waitUntil(10_000) { app.estado.actual == p }

    private fun huella() = Shadow.extract<ShadowBiometricManager>(
        RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    @Test fun buscarMuestraChatsYMemoriaYAbreLoHallado() {
        app.esperar("Arreglar el carrito")
        // La búsqueda vive en la pantalla: al volver, se busca de nuevo.
        for ((hallado, p) in listOf("Listo: el carrito suma en céntimos." to Pantalla.Chat("c1"),
                "El carrito suma en céntimos." to Pantalla.Proyecto("p1"))) {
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
        val orden = listOf(chat("viejo", "idle", 1), chat("nuevo", "working", 3), chat("espera", "waiting", 0),
            chat("aprobar", "working", 2, pendientes = 1))
            .sortedWith(ThenByUpdatedDescending(ChatEsperandoComparator())).map { it.id }
        assertEquals(listOf("aprobar", "espera", "nuevo", "viejo"), orden)
    }

}
