/*
 * Tests the project screen for the seeded project p1 "Tienda" and an added project p2 "Borrador"
 * with no data, on a 411×1600 dp screen. Each test drives the UI from MainActivity, waits for the
 * change to appear in the host's records, and for sheets waits until the sheet's extra root is
 * gone before tapping the next row. The helpers tap the last node with a text, so a sheet's copy
 * wins. Other helpers open Tienda from home and read a project record by id.
 */
package pe.seldenex.coder.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.stubs.SEMILLA
import pe.seldenex.coder.stubs.con
import pe.seldenex.coder.stubs.obj
import pe.seldenex.coder.stubs.objetos
import pe.seldenex.coder.stubs.s

/** La pantalla de un proyecto (PantallaProyecto y sus hojas) contra el sustituto, desde MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ProyectoTest {
    // La semilla de siempre más "Borrador": un proyecto sin reglas, respaldo, chats ni servidor.
    @get:Rule val app = ReglaApp(Json.parseToJsonElement(SEMILLA).jsonObject.let { s ->
        s.con("proyectos" to s.objetos("proyectos") + obj("id" to "p2", "name" to "Borrador"))
    }.toString())

    /**
     * parcial switches to substring matching for texts embedded in longer labels.
     */
    private fun hay(texto: String, parcial: Boolean = false) =
        app.compose.onAllNodesWithText(texto, substring = parcial).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits with app.hasta's default limit.
     */
    private fun esperarQue(cond: () -> Boolean) = app.hasta(condicion = cond)

    /** Toca el último nodo con ese texto: el de la hoja abierta, si la hay. */
    private fun tocar(texto: String) {
        app.esperar(texto)
        app.compose.onAllNodesWithText(texto).onLast().performClick()
    }

    /** Espera a que se cierre la hoja (su ventana es una raíz más). */
    private fun hojaCerrada() = esperarQue { app.compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }

    /**
     * Allows up to 30 s for the home list, then waits for the project's memory row, so the detail
     * is loaded.
     */
    private fun abrirTienda() {
        app.esperar("Tienda", 30_000)
        tocar("Tienda")
        app.esperar("Memoria del proyecto")
    }

    /**
     * Reads the host's record for the id (p1 by default). The !! fails the test if it is missing.
     */
    private fun proyecto(id: String = "p1") = app.host.ver { proyectos[id]!! }

    @Test fun detalleConSusChatsYMemoria() {
        abrirTienda()
        app.esperar("ana/tienda-web")
        // The seeded memory has two entries. Deleting one must leave the host with 1 and the label
        // "1 entradas".
        app.esperar("2 entradas")
        app.esperar("editar")
        app.esperar("principal")
        app.esperar("OMNIA · docs")
        // Any size shown in MB is accepted. The exact number is not checked.
        esperarQue { hay(" MB", parcial = true) }
        tocar("Memoria del proyecto")
        app.esperar("[regla] estilo")
        app.compose.onAllNodesWithContentDescription("Borrar").onFirst().performClick()
        esperarQue { app.host.ver { memoria["p1"]!!.size } == 1 && hay("1 entradas") }
        tocar("Arreglar el carrito")
        esperarQue { app.estado.actual == Pantalla.Chat("c1") }
    }

    @Test fun reposSeAgreganSeTraenYSeAbren() {
        abrirTienda()
        tocar("+ Agregar repo")
        tocar("ana/api-pagos")
        tocar("Agregar repo")
        // The added repo is appended after the existing one.
        esperarQue { app.host.ver { repos["p1"]!!.map { it.s("repo") } } == listOf("ana/tienda-web", "ana/api-pagos") }
        hojaCerrada()
        tocar("Traer cambios")
        // Pulling updates both repos, so the result text appears twice.
        esperarQue { app.compose.onAllNodesWithText("Traído del remoto", substring = true).fetchSemanticsNodes().size == 2 }
        tocar("Archivos")
        tocar("tienda-web")
        app.esperar("README.md")
    }

    @Test fun ajustesReglasIaRespaldoYServidor() {
        abrirTienda()
        tocar("Reglas y verificación")
        // Finds the rules field by its current text and replaces the whole value.
        app.compose.onNode(hasSetTextAction() and hasText("Usa Kotlin idiomático.")).performTextReplacement("Commits pequeños.")
        tocar("Guardar")
        esperarQue { proyecto().s("reglas") == "Commits pequeños." }
        hojaCerrada()

        tocar("IA del proyecto")
        tocar("Claude Code")
        tocar("Personal")
        tocar("Guardar")
        // Choosing Claude Code and Personal saves ia claude and cuenta_id a1.
        esperarQue { proyecto().let { it.s("ia") to it.s("cuenta_id") } == ("claude" to "a1") }
        hojaCerrada()
        app.esperar("Claude Code · Personal")

        // Restaurado en otro servidor, la pantalla muestra el nuevo; luego se mueve de vuelta al principal.
        tocar("Respaldo en OMNIA")
        tocar("Nodo Lima")
        tocar("Restaurar")
        // Restoring on Nodo Lima moves the project to node_id lima.
        esperarQue { proyecto().s("node_id") == "lima" }
        hojaCerrada()
        app.esperar("lima")

        tocar("Servidor")
        tocar("Principal")
        tocar("Mover")
        // Moving back to Principal stores node_id local, and lima disappears from the screen.
        esperarQue { proyecto().s("node_id") == "local" }
        hojaCerrada()
        esperarQue { !hay("lima") }
    }

    @Test fun migrarCreaListaYRevocaElAcceso() {
        abrirTienda()
        tocar("Migrar desde escritorio")
        tocar("Crear acceso de migración (48 h)")
        app.esperar("1. Agrega el MCP en la IA de escritorio")
        // El acceso dura 48 h: la pantalla cuenta las horas enteras que faltan.
        esperarQue { hay("El acceso vence en 47 h", parcial = true) || hay("El acceso vence en 48 h", parcial = true) }
        app.esperar("Abierta")
        tocar("Revocar")
        // The host's only migration for p1 must be marked revocada as well.
        esperarQue { hay("Revocada") && app.host.ver { migraciones["p1"]!!.single().s("estado") } == "revocada" }
        // El acceso mostrado era el revocado: vuelve el botón para crear otro.
        app.esperar("Crear acceso de migración (48 h)")
    }

    @Test fun proyectoSinDatosMuestraLoQueFalta() {
        app.esperar("Tienda", 30_000)
        // Opens p2 directly through estado.ir on the UI thread.
        app.compose.runOnIdle { app.estado.ir(Pantalla.Proyecto("p2")) }
        app.esperar("sin reglas")
        app.esperar("desactivado")
        app.esperar("crea un chat primero")
        app.esperar("automático")
        app.esperar("automática · atiende reportes y tareas")
        // Sin respaldo ni chat, esas filas no abren nada.
        tocar("Respaldo en OMNIA")
        tocar("Archivos")
        tocar("Memoria del proyecto")
        app.esperar("Los agentes guardan aquí decisiones, arquitectura y trampas.")
        // Without a backup, the restore option never appears, and the app stays on p2's screen.
        assertFalse(hay("Restaurar respaldo"))
        assertEquals(Pantalla.Proyecto("p2"), app.estado.actual)
    }

    @Test fun repoRechazadoMuestraElErrorYLaHojaSigue() {
        abrirTienda()
        tocar("+ Agregar repo")
        app.esperar("ana/api-pagos")
        // Types into the sheet's last text field a repo whose folder name clashes with the
        // existing tienda-web.
        app.compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("otro/tienda-web")
        tocar("Agregar a mano")
        tocar("Agregar repo")
        app.esperar("Ya hay una carpeta tienda-web")
        // The rejected repo is not stored: p1 still has one repo, and the sheet stays open with
        // its title and button.
        assertEquals(1, app.host.ver { repos["p1"]!!.size })
        app.esperar("Agregar repos")
        app.esperar("Agregar repo")
    }
}
