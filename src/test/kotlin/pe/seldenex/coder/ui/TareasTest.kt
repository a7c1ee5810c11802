/*
 * Exercises the three tabs of the tasks screen against the stubbed host: scheduled tasks,
 * deliverables and guardian notices. Each test opens the screen through abrir. It then checks the
 * effects of UI actions in one of three places: the host's store read through host.ver, the host's
 * list of received requests, or the app's current Pantalla. Polls with time limits cover the
 * asynchronous trip to the host and back.
 */
package pe.seldenex.coder.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.stubs.b
import pe.seldenex.coder.stubs.s

/** Entregables, tareas programadas y avisos del Guardián (PantallaTareas) contra el sustituto del host. */
@RunWith(RobolectricTestRunner::class)
class TareasTest {
    @get:Rule val app = ReglaApp()

    /**
     * A null tab leaves the screen on the tab it opens with, which the deliverables test relies
     * on.
     */
    private fun abrir(pestana: String?) {
        app.compose.runOnUiThread { app.estado.ir(Pantalla.Tareas) }
        app.esperar("Entregables y tareas")
        // Clicks without waiting, because the header wait above already confirms the screen is
        // composed.
        pestana?.let { app.compose.onNodeWithText(it).performClick() }
    }

    private fun tocar(texto: String) {
        app.esperar(texto)
        app.compose.onNodeWithText(texto).performClick()
    }

    @Test fun programados_crear_pausar_ejecutar_borrar_y_abrir_una_corrida() {
        abrir("Programados")
        app.esperar("Revisar dependencias")
        app.esperar("Todos los días a las 09:00 · Tienda · claude · solo informa")

        // Nueva tarea: cada 5 minutos sube al mínimo de 15; puede corregir; del primer proyecto.
        app.compose.onNodeWithContentDescription("Nueva tarea").performClick()
        // Indexes 0 and 1 depend on the form's order: the title field comes first, then the
        // interval field, which appears only after picking "Cada…".
        app.compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Revisa el login")
        app.compose.onNodeWithText("Cada…").performClick()
        app.compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("5")
        app.compose.onNodeWithText("Puede corregir").performClick()
        tocar("Crear tarea")
        app.hasta(10_000) { app.host.ver { programados.values.any { it.s("titulo") == "Revisa el login" } } }
        val nueva = app.host.ver { programados.values.first { it.s("titulo") == "Revisa el login" } }
        // intervaloMin is read as a raw JsonElement, so it goes through toString before the
        // integer comparison. The typed 5 must have been stored as 15.
        assertEquals(15, nueva["intervaloMin"].toString().toInt())
        assertEquals("actuar", nueva.s("modo"))
        assertEquals("p1", nueva.s("projectId"))

        // Pausar y reanudar, ejecutar ahora, y una corrida abre su chat.
        tocar("Revisar dependencias")
        tocar("Pausar")
        app.esperar("Reanudar")
        // b gives null when "activo" is absent or not a boolean, and !! then fails the test.
        assertFalse(app.host.ver { programados.getValue("t1").b("activo")!! })
        tocar("Reanudar")
        app.esperar("Pausar")
        tocar("Ejecutar ahora")
        // pedidos holds "METHOD uri body" strings, so startsWith matches whatever body followed
        // the path.
        app.hasta(10_000) { app.host.pedidos.any { it.startsWith("POST /api/programados/t1/ejecutar") } }

        // Borrar pide confirmación: "Cancelar" la deja, "Borrar tarea" la quita del host.
        tocar("Borrar")
        tocar("Cancelar")
        // Checked at once, without polling, right after cancelling the confirmation.
        assertTrue(app.host.ver { "t1" in programados })
        tocar("Borrar")
        tocar("Borrar tarea")
        app.hasta(10_000) { app.host.ver { "t1" !in programados } }
    }

    @Test fun una_corrida_abre_su_chat() {
        abrir("Programados")
        tocar("Revisar dependencias")
        app.esperar("Historial")
        // Takes the first history entry whose text contains a check mark. That run is expected to
        // open chat c1.
        app.compose.onAllNodesWithText("✓", substring = true)[0].performClick()
        app.hasta(10_000) { app.estado.actual == Pantalla.Chat("c1") }
    }

    @Test fun entregables_filtrados_abren_enlace_archivo_y_chat() {
        abrir(null)
        app.esperar("El carrito suma en céntimos")
        app.esperar("Vista previa de la tienda")
        app.compose.onNodeWithText("Commits").performClick()
        // Filtering by Commits must hide the preview entry. Polling allows time for recomposition.
        app.hasta(5_000) { app.compose.onAllNodesWithText("Vista previa de la tienda").fetchSemanticsNodes().isEmpty() }
        app.compose.onNodeWithText("Archivos y enlaces").performClick()
        tocar("Abrir")
        // Robolectric records the intent the app started for "Abrir", and its data string is the
        // link that was opened.
        val visto = shadowOf(app.compose.activity.application).nextStartedActivity
        assertEquals("https://example.com/tienda", visto.dataString)
        // Un documento abre su texto, y "volver" regresa a los entregables.
        tocar("Ver archivo")
        app.esperar("Tienda en línea de ejemplo.", substring = true)
        app.compose.onNodeWithContentDescription("Volver").performClick()
        // The test only requires leaving the Archivos screen, not reaching a specific destination.
        app.hasta(10_000) { app.estado.actual !is Pantalla.Archivos }
        app.compose.onNodeWithText("Todos").performClick()
        app.compose.onAllNodesWithText("Ir al chat")[0].performClick()
        app.hasta(10_000) { app.estado.actual == Pantalla.Chat("c1") }
    }

    @Test fun un_aviso_del_guardian_con_chat_lo_abre() {
        abrir("Guardián")
        // Uses substring matching because the notice text continues past this sentence.
        app.esperar("La bolsa Equipo pasó el 20 % del límite.", substring = true)
        tocar("⚠ El chat repitió la misma lectura 12 veces.")
        app.hasta(10_000) { app.estado.actual == Pantalla.Chat("c1") }
    }
}
