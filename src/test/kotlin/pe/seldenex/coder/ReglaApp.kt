package pe.seldenex.coder

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.cancel
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.PuenteAndroid
import pe.seldenex.coder.stubs.Anfitrion
import pe.seldenex.coder.stubs.SEMILLA

/**
 * Regla de las pruebas por MainActivity: arranca el sustituto del host con [semilla], apunta la preferencia
 * `servidor` a él, guarda la sesión de [sesion] (si no es null), apaga la huella salvo [huella] (Robolectric la da por
 * disponible y bloquearía la app al abrir), olvida el AppState único de la prueba anterior y abre MainActivity.
 */
class ReglaApp(semilla: String = SEMILLA, private val sesion: String? = "ana@ejemplo.pe", private val huella: Boolean = false) : TestRule {
    val host = Anfitrion(semilla)

    /** MainActivity se nombra por su clase: así la regla compila aunque MainActivity aún no. */
    val compose = AndroidComposeTestRule(
        ActivityScenarioRule<FragmentActivity>(Intent().setComponent(ComponentName("pe.seldenex.coder", "pe.seldenex.coder.MainActivity")))
    ) { regla -> var a: FragmentActivity? = null; regla.scenario.onActivity { a = it }; a!! }

    /** El estado de la app (el único de PuenteAndroid), una vez abierta. */
    val estado: AppState get() = PuenteAndroid.estado(ApplicationProvider.getApplicationContext())

    /** Espera hasta [ms] a que haya un nodo con ese texto (entero, o contenido si [substring]). */
    fun esperar(texto: String, ms: Long = 10_000, substring: Boolean = false) = hasta(ms) {
        compose.onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Espera hasta [ms] a [condicion], dejando correr el hilo principal entre intentos (ahí llegan las respuestas del host). */
    fun hasta(ms: Long = 10_000, condicion: () -> Boolean) = compose.waitUntil(ms) { compose.waitForIdle(); condicion() }

    /** Escribe en el campo vacío cuyo marcador es [marcador] (el campo que lo cubre; el de la hoja de arriba si hay dos). */
    fun escribir(marcador: String, texto: String) {
        esperar(marcador)
        val m = compose.onAllNodesWithText(marcador).onLast().fetchSemanticsNode().boundsInRoot.center
        val n = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().first { it.boundsInRoot.contains(m) }
        compose.onNode(SemanticsMatcher("campo ${n.id}") { it.id == n.id }).performTextInput(texto)
    }

    /**
     * Entrega [intent] a MainActivity abierta (onNewIntent, que lo guarda como su intent). ActivityScenario reconoce su
     * actividad por el intent con que la abrió: se le devuelve, o no la vería cerrarse al final de la prueba.
     */
    fun nuevoIntent(intent: Intent) = compose.activityRule.scenario.onActivity {
        val original = it.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        it.intent = original
    }

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            PuenteAndroid.app = ApplicationProvider.getApplicationContext()
            olvidarEstado()
            host.iniciar()
            Plataforma.guardar("servidor", host.url)
            sesion?.let { Plataforma.guardarSecreto("sesion", host.sesionPara(it)) }
            if (!huella) Plataforma.guardar("huella", "no")
            try {
                compose.apply(base, description).evaluate()
            } finally {
                olvidarEstado()
                host.close()
                // Corre lo que quedó en el hilo principal (al cancelar, la app escribe estado y Compose encola su aviso
                // en AndroidUiDispatcher.Main): Robolectric vacía la cola entre pruebas y ese despachador, único en la
                // JVM, quedaría trabado; la prueba siguiente no llegaría nunca a "idle".
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    /** PuenteAndroid guarda un AppState por proceso: se suelta (y se cancela su alcance) entre pruebas. */
    private fun olvidarEstado() {
        val campo = PuenteAndroid::class.java.getDeclaredField("unico").apply { isAccessible = true }
        (campo.get(PuenteAndroid) as AppState?)?.scope?.cancel()
        campo.set(PuenteAndroid, null)
    }
}
