package pe.seldenex.coder.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.stubs.SEMILLA

/** Ingreso: sin sesión guardada. */
@RunWith(RobolectricTestRunner::class)
class IngresoTest {
    @get:Rule val app = ReglaApp(sesion = null)

    @Test fun entraConCorreoYClave() {
        val c = app.compose
        app.esperar("Continuar con Omnia ID")
        c.onNodeWithText("Entrar con correo y contraseña").performClick()
        c.onNodeWithText("Entrar").assertIsNotEnabled()
        val campos = c.onAllNodes(hasSetTextAction())
        campos[0].performTextInput("ana@ejemplo.pe")
        c.onNodeWithText("Entrar").assertIsNotEnabled()
        campos[1].performTextInput("otra-clave")
        c.onNodeWithText("Entrar").assertIsEnabled().performClick()
        app.esperar("Correo o clave incorrectos")
        campos[1].performTextClearance()
        campos[1].performTextInput("clave-ana")
        c.onNodeWithText("Entrar").performClick()
        app.esperar("Arreglar el carrito")
    }
}

/** Reglas del tema: "claro" y "oscuro" fijan la paleta; "sistema" sigue el modo noche del teléfono. */
@RunWith(RobolectricTestRunner::class)
class TemaTest {
    @Config(qualifiers = "night")
    @Test fun elTemaEligeLaPaleta() {
        val vistos = mutableMapOf<String, Boolean>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            for (t in listOf("claro", "oscuro", "sistema")) TemaCoder(t) { vistos[t] = LocalColores.current.oscuro }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("claro" to false, "oscuro" to true, "sistema" to true), vistos)
    }
}
