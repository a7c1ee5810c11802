/*
 * Drives the Settings screen through ReglaApp's Compose rule against a host seeded with
 * SEMILLA_AJUSTES, checking each action on screen and in the host's store. Helpers wait for a text
 * before touching it and poll with hasta, because host replies reach the UI asynchronously; tocar
 * takes the last match so a sheet open over the list wins. Tests cover app preferences and
 * sign-out, adding accounts and their login flows, token budgets and webhooks, and integrations
 * such as MCP servers, nodes, team access and shared rules.
 */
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
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.stubs.Almacen
import pe.seldenex.coder.stubs.SEMILLA
import pe.seldenex.coder.stubs.b
import pe.seldenex.coder.stubs.d
import pe.seldenex.coder.stubs.l
import pe.seldenex.coder.stubs.s
import pe.seldenex.coder.stubs.textos

/** La semilla con el servidor extra ya listo (con imagen), para poder elegirlo al crear una cuenta, y la cuenta Personal agotada. */
private val SEMILLA_AJUSTES = SEMILLA.replace("\"imagen\": false", "\"imagen\": true")
    .replace("\"label\": \"Personal\", \"status\": \"ready\",", "\"label\": \"Personal\", \"status\": \"ready\", \"limitedUntil\": 4102444800000,")
    .also { require(it.contains("\"imagen\": true") && it.contains("4102444800000")) }

/**
 * Each test gets its own app and host from the rule, so changes made by one test do not reach
 * another.
 */
@RunWith(RobolectricTestRunner::class)
class AjustesTest {
    @get:Rule val app = ReglaApp(SEMILLA_AJUSTES)
    private val c get() = app.compose

    /** Abre Ajustes una vez que llegó la cuenta (sus ajustes son el punto de partida de la pantalla). */
    private fun abrir() {
        // Ajustes is only opened once me has arrived, and a known section title confirms the
        // screen is showing.
        hasta { app.estado.me != null }
        app.esperar("Ajustes"); c.onNodeWithText("Ajustes").performClick(); app.esperar("Apariencia y seguridad")
    }
    /** Desliza la lista de ajustes hasta [texto]. */
    private fun lista(texto: String) = c.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(texto))
    /** Toca el último nodo con [texto] (el de la hoja abierta, si la hay); [primero] toca el primero. */
    private fun tocar(texto: String, primero: Boolean = false) {
        // Waiting first keeps the click from failing on a node that has not been composed yet.
        app.esperar(texto); c.onAllNodesWithText(texto).let { if (primero) it[0] else it.onLast() }.performClick()
    }
    private fun escribir(marcador: String, texto: String) = app.escribir(marcador, texto)
    private fun hasta(condicion: () -> Boolean) = app.hasta(condicion = condicion)
    /**
     * Reads the host's store through ver, so assertions see what the host saved and not the app's
     * copy of it.
     */
    private fun <T> host(bloque: Almacen.() -> T): T = app.host.ver(bloque)

    /** El interruptor de la fila cuyo título es [titulo]: lo tocable más a la derecha a su altura. */
    private fun interruptor(titulo: String): SemanticsNodeInteraction {
        // The title's bounds give the row position used to find its switch.
        val fila = c.onNodeWithText(titulo).fetchSemanticsNode().boundsInRoot
        // Keeps clickable nodes to the right of the title whose centre lies between the row's top
        // and its bottom plus two row heights, then takes the rightmost; a title spanning y 100 to
        // 120 accepts centres from 100 to 160.
        val n: SemanticsNode = c.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left > fila.right && it.boundsInRoot.center.y in fila.top..(fila.bottom + fila.height * 2) }
            .maxBy { it.boundsInRoot.left }
        // The switch has no text, so it is matched by its semantics id.
        return c.onNode(SemanticsMatcher("nodo ${n.id}") { it.id == n.id })
    }

    @Test fun ajustesDeLaApp() {
        abrir()
        c.onNodeWithText("Oscuro").performClick()
        // The theme is applied to app state and also stored locally.
        assertEquals("oscuro" to "oscuro", app.estado.tema to Plataforma.leer("tema"))
        c.onNodeWithText("Huella").performClick()
        c.onNodeWithText("Avisos con la app cerrada").performClick()
        // Toggling turns the fingerprint lock on and background notifications off.
        assertEquals("si" to "no", Plataforma.leer("huella") to Plataforma.leer("avisos"))
        lista("Cambiar de cuenta sola"); c.onNodeWithText("Cambiar de cuenta sola").performClick()
        // This setting lives on the host, so the test polls the host until it turns off.
        hasta { host { ajustes.b("autoSwitch") } == false }
        lista("80 %"); c.onNodeWithText("80 %").performClick()
        hasta { host { ajustes.d("relevoAtPct") } == 80.0 }
        // The relay percentage must reach both the host and the app's copy of me.
        hasta { app.estado.me?.settings?.relevoAtPct == 80.0 }
        lista("Cerrar sesión")
        // The version row's text includes the version number, so it is matched by substring.
        c.onNode(hasText("Versión", substring = true)).performClick()
        hasta { app.estado.aviso == "Tienes la última versión" || app.estado.nuevaVersion != null }
        // The version code is the failure message, so a failure shows which build was checked.
        assertEquals("v${Plataforma.versionCodigo}", "Tienes la última versión", app.estado.aviso)
        c.onNodeWithText("Cerrar sesión").performClick()
        // Signing out clears both the token in state and the stored session secret.
        hasta { app.estado.token == null && Plataforma.leerSecreto("sesion") == null }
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
        // The account is looked up by its label on the host, which must have placed it on node
        // lima.
        val id = host { cuentas.values.first { it.s("label") == "Cuenta nueva" } }.let { assertEquals("lima", it.s("nodeId")); it.s("id")!! }
        // The login output holds a code of two groups of four or more capitals or digits joined by
        // a dash, and the screen must show that same code.
        val codigo = Regex("[A-Z0-9]{4,}-[A-Z0-9]{4,}").find(host { logins[id]!!.s("output")!! })!!.value
        app.esperar(codigo)
        tocar("Ya inicié sesión")
        app.esperar("Cuenta conectada: los chats ya pueden usarla.")
        assertEquals("ready", host { cuentas[id]!!.s("status") })
        tocar("Listo")
        // The new account appears in the list once the sheet closes.
        hasta { c.onAllNodesWithText("Cuenta nueva").fetchSemanticsNodes().isNotEmpty() }
        // Liberar el límite de la cuenta agotada: su fila deja de decir "agotada hasta".
        lista("Personal"); app.esperar("agotada hasta", substring = true)
        tocar("Personal"); tocar("Liberar límite")
        hasta { c.onAllNodesWithText("agotada hasta", substring = true).fetchSemanticsNodes().isEmpty() }
        // Lifting the limit removes limitedUntil from the account on the host.
        assertEquals(null, host { cuentas["a1"]!!.l("limitedUntil") })
    }

    @Test fun loginConCodigoPegadoOCancelado() {
        abrir()
        // Claude pide pegar el código; se manda sin espacios.
        tocar("+ Cuenta"); tocar("Agregar y conectar"); app.esperar("Abrir Claude")
        // Spaces and the newline are stripped, so " ab 12\ncd " is sent as ab12cd, as the recorded
        // requests show.
        escribir("Pega el código", " ab 12\ncd ")
        tocar("Conectar")
        app.esperar("Cuenta conectada: los chats ya pueden usarla.")
        assertTrue(app.host.pedidos.any { "/login/input" in it && "\"ab12cd\"" in it })
        tocar("Listo")
        // Cancelado el nuevo inicio de sesión de una cuenta lista, la cuenta deja de existir en el host y en la lista.
        lista("Trabajo"); tocar("Trabajo"); tocar("Volver a iniciar sesión"); app.esperar("Abrir ChatGPT")
        tocar("Cancelar")
        // Cancelling the repeated login deletes the account, both in app state and on the host.
        hasta { app.estado.cuentas.none { it.id == "a2" } }
        assertEquals(null, host { cuentas["a2"] })
    }

    @Test fun guardian() {
        abrir(); lista("Guardián · bolsas de tokens")
        // The first + Agregar belongs to the budgets section; the integrations test takes the last
        // one.
        c.onAllNodesWithText("+ Agregar")[0].performClick()
        escribir("Nombre (p. ej. Anthropic principal)", "Principal")
        escribir("Token / API key", "sk-prueba")
        tocar("Agregar bolsa")
        // The form only sets name and token, so the provider and the limit of 20 come from the
        // defaults.
        hasta { host { bolsas.values.any { it.s("nombre") == "Principal" && it.s("proveedor") == "anthropic" && it.d("limiteUsd") == 20.0 } } }
        val nueva = { host { bolsas.values.first { it.s("nombre") == "Principal" } } }
        hasta { c.onAllNodesWithText("Agregar bolsa").fetchSemanticsNodes().isEmpty() }
        tocar("Principal")
        // The sheet opens with the limit field showing 20, which is replaced by 35.
        hasta { c.onAllNodes(hasSetTextAction() and hasText("20")).fetchSemanticsNodes().isNotEmpty() }
        c.onNode(hasSetTextAction() and hasText("20")).performTextReplacement("35"); tocar("Guardar")
        // Cada acción cierra la hoja de la bolsa cuando el host respondió.
        val cerrada = { hasta { c.onAllNodesWithText("Reiniciar gasto").fetchSemanticsNodes().isEmpty() } }
        // Each action is checked on the host first and then waits for the sheet to close.
        hasta { nueva().d("limiteUsd") == 35.0 }; cerrada()
        tocar("Principal"); tocar("Pausar")
        hasta { nueva().s("estado") == "pausada" }; cerrada()
        // The first Equipo node is budget b1's row, whose spend is reset to zero.
        tocar("Equipo", primero = true); tocar("Reiniciar gasto")
        hasta { host { bolsas["b1"]!!.d("gastadoUsd") } == 0.0 }; cerrada()
        tocar("Principal"); tocar("Borrar")
        hasta { host { bolsas.values.none { it.s("nombre") == "Principal" } } }

        tocar("+ Crear"); escribir("Nombre (p. ej. Mesa de ayuda Acme)", "Mesa"); tocar("Crear webhook")
        app.esperar("Webhook creado")
        val w = host { webhooks.values.first { it.s("nombre") == "Mesa" } }
        val token = w.s("token")!!
        // The token is shown shortened to its first 6 and last 4 characters around an ellipsis.
        app.esperar("${token.take(6)}…${token.takeLast(4)}")
        c.onNodeWithContentDescription("Cerrar").performClick()
        lista("Mesa"); tocar("Copiar URL")
        val portapapeles = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // Copying puts the webhook's full URL on the system clipboard.
        assertEquals(w.s("url"), portapapeles.primaryClip!!.getItemAt(0).text.toString())
        // The last Borrar on screen is the one in the webhook's row.
        c.onAllNodesWithText("Borrar").onLast().performClick()
        hasta { host { webhooks.isEmpty() } }
    }

    @Test fun integraciones() {
        abrir(); lista("docs")
        // The last + Agregar opens the MCP server form.
        c.onAllNodesWithText("+ Agregar").onLast().performClick()
        escribir("Nombre (p. ej. github)", "git")
        escribir("Comando (p. ej. npx -y paquete-mcp)", "npx -y srv-git --ro")
        escribir("Variables, una por línea (CLAVE=valor)", "TOKEN=abc")
        tocar("Agregar")
        // The command line is split on spaces: npx is stored as the command and -y, srv-git, --ro
        // as args, while TOKEN=abc keeps only the key TOKEN.
        hasta {
            host { mcp.values.any { it.s("name") == "git" && it.s("command") == "npx" &&
                it.textos("args") == listOf("-y", "srv-git", "--ro") && it.textos("envKeys") == listOf("TOKEN") } }
        }
        // docs is a seeded server whose id is m-docs, switched off here.
        interruptor("docs").performClick()
        hasta { host { mcp["m-docs"]!!.b("enabled") } == false }
        lista("git"); c.onAllNodesWithContentDescription("Borrar").onLast().performClick()
        hasta { host { mcp.values.none { it.s("name") == "git" } } }

        lista("OMNIA Git"); tocar("OMNIA Git"); escribir("Token", "tok-git"); tocar("Guardar")
        // Checked in the recorded request log by method, path and the gitToken JSON field.
        hasta { app.host.pedidos.any { it.startsWith("PUT /api/omnia") && "\"gitToken\":\"tok-git\"" in it } }

        lista("Nodo Lima"); interruptor("Nodo Lima").performClick()
        hasta { host { nodos.first { it.s("id") == "lima" }.b("enabled") } == false }

        lista("Personas con acceso"); tocar("Personas con acceso")
        escribir("correo@empresa.com", "carla@ejemplo.pe"); tocar("Agregar")
        hasta { host { "carla@ejemplo.pe" in equipo } }
        c.onNodeWithContentDescription("Cerrar").performClick()

        lista("Reglas comunes de las IAs"); tocar("Reglas comunes de las IAs")
        // The rules field is found by part of its current text and replaced whole.
        c.onNode(hasSetTextAction() and hasText("Responde en español", substring = true)).performTextReplacement("Sé breve.")
        tocar("Guardar")
        // The host stores the new rules exactly as typed.
        hasta { host { harness } == "Sé breve." }
    }
}
