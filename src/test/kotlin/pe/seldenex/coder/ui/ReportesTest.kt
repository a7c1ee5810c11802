/*
 * Drives the reports list and detail and the OMNIA gatekeeper screen, checking both what the app
 * shows and what the stubbed host stored. Each test sets the app state straight to its screen. It
 * then alternates taps and typing with reads of the host's in-memory store through host.ver, which
 * runs under the same lock the host uses for requests. Waits poll with time limits because changes
 * reach the host and return to the app asynchronously.
 */
package pe.seldenex.coder.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.stubs.l
import pe.seldenex.coder.stubs.s

/** Reportes (lista y detalle) y el Portero de OMNIA contra el sustituto del host. */
@RunWith(RobolectricTestRunner::class)
class ReportesTest {
    @get:Rule val app = ReglaApp()

    /**
     * Waits for the text first, because performing an action through onNodeWithText needs exactly
     * one matching node. A label shown twice would make the click fail.
     */
    private fun tocar(texto: String) {
        app.esperar(texto)
        app.compose.onNodeWithText(texto).performClick()
    }

    @Test fun reportes_lista_llegada_detalle_decision_y_proyecto() {
        // Sets the navigation state on the UI thread instead of tapping through menus to reach the
        // screen.
        app.compose.runOnUiThread { app.estado.ir(Pantalla.Reportes) }
        app.esperar("● La app se cierra al pagar")

        // Un webhook archiva un reporte mientras la lista está abierta: llega por /ws, en el proyecto que nombra.
        val w = runBlocking { app.estado.api.crearWebhook("Sentry", null) }
        (URL(w.url).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            setRequestProperty("x-coder-token", w.token)
            outputStream.use { it.write("""{"titulo":"Error 500 en pagos","texto":"Falla el cobro","proyecto":"Tienda"}""".toByteArray()) }
            // Reading responseCode sends the request and waits for the answer. The token header
            // set above must match the one returned when the webhook was created.
            assertEquals(200, responseCode)
        }
        app.esperar("● Error 500 en pagos")
        // The stored report must carry projectId p1, so the host resolved the project named
        // "Tienda" in the payload to that id.
        assertEquals("p1", app.host.ver { reportes.values.single { it.s("titulo") == "Error 500 en pagos" }.s("projectId") })

        tocar("● La app se cierra al pagar")
        app.esperar("El total llega nulo al botón de pago.")
        app.esperar("Validar el total antes de pagar.")
        app.esperar("tienda-web/src/Carrito.kt")
        app.esperar("Riesgo: bajo")
        // onNode needs exactly one editable field on this screen. The typed text becomes the
        // rejection note checked below.
        app.compose.onNode(hasSetTextAction()).performTextReplacement("Falta el diagnóstico")
        // "Aprobar plan" y "Rechazar" comparten la fila: los dos se ven.
        app.compose.onNodeWithText("Aprobar plan").assertIsDisplayed()
        app.compose.onNodeWithText("Rechazar").assertIsDisplayed().performClick()
        // Polls for up to 10 s because the rejection reaches the host asynchronously.
        app.hasta(10_000) { app.host.ver { reportes.getValue("r1").s("nota") } == "Falta el diagnóstico" }
        assertEquals("rechazado", app.host.ver { reportes.getValue("r1").s("estado") })

        tocar("Ir al proyecto")
        app.hasta(10_000) { app.estado.actual == Pantalla.Proyecto("p1") }
    }

    @Test fun portero_resumen_filtro_analisis_y_pregunta() {
        app.compose.runOnUiThread { app.estado.ir(Pantalla.Portero) }
        app.esperar("3 pendientes abiertos")
        // Por tipo: tocar un tipo deja solo sus deudas recientes.
        tocar("Commits sin subir")
        app.esperar("Recientes · Commits sin subir")
        // The filter by type must hide items of other types. Polling gives the list time to
        // recompose.
        app.hasta(5_000) { app.compose.onAllNodesWithText("3 archivos cambiados").fetchSemanticsNodes().isEmpty() }
        // Filtrar por anunciador, y "Actualizar ahora" pide un análisis nuevo.
        app.escribir("Anunciador (vacío = todos)", "pagos")
        tocar("Analizar")
        app.esperar("2 pendientes abiertos")
        // l returns the Long under "actualizado", or null if it is missing. The poll below only
        // needs this value to change.
        val antes = app.host.ver { portero.l("actualizado") }
        tocar("Actualizar ahora")
        app.hasta(10_000) { app.host.ver { portero.l("actualizado") } != antes }

        tocar("Conversar")
        app.compose.onNode(hasSetTextAction()).performTextReplacement("¿Qué falta en tienda-web?")
        app.compose.onNodeWithContentDescription("Enviar").performClick()
        app.esperar("¿Qué falta en tienda-web?")
        // Uses substring = true because the reply continues past this phrase.
        app.esperar("Hay 3 pendientes de alineamiento", substring = true)
    }
}
