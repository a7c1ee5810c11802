package pe.seldenex.coder.ui

import android.content.Intent
import android.net.Uri
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.hardware.biometrics.BiometricPrompt
import androidx.lifecycle.Lifecycle
import java.net.HttpURLConnection
import java.net.URL
import pe.seldenex.coder.platform.Plataforma
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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
import org.robolectric.shadows.ShadowDialog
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

/** Ingreso por el navegador: la app abre /auth/login del host y el navegador vuelve por el enlace pe.seldenex.coder://. */
@RunWith(RobolectricTestRunner::class)
class IngresoNavegadorTest {
    @get:Rule val app = ReglaApp(sesion = null)

    /** Lo que hace el navegador: manda el formulario del host y devuelve el enlace al que lo redirige. */
    private fun formulario(url: String, clave: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false; requestMethod = "POST"; doOutput = true
        outputStream.use { it.write("email=ana%40ejemplo.pe&password=$clave".toByteArray()) }
        getHeaderField("Location")
    }
    private fun volver(enlace: String) = app.nuevoIntent(Intent(Intent.ACTION_VIEW, Uri.parse(enlace)))

    @Test fun entraPorElNavegador() {
        app.esperar("Continuar con Omnia ID")
        app.compose.onNodeWithText("Continuar con Omnia ID").performClick()
        val abierto = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${app.host.url}/auth/login", abierto.action to abierto.dataString)
        volver(formulario(abierto.dataString!!, "otra-clave"))
        assertEquals("Correo o clave incorrectos", app.estado.aviso)
        volver(formulario(abierto.dataString!!, "clave-ana"))
        app.esperar("Arreglar el carrito")
    }
}

/** Bloqueo: con sesión y huella, volver tras más de 5 min afuera pide la huella. */
@RunWith(RobolectricTestRunner::class)
class BloqueoTest {
    @get:Rule val app = ReglaApp(huella = true)

    /** La app pasó a segundo plano hace 6 min y vuelve (la hora es la del sistema: se corre la marca de la salida). */
    private fun volverTras6Minutos() {
        val escenario = app.compose.activityRule.scenario
        escenario.moveToState(Lifecycle.State.STARTED)
        AppState::class.java.getDeclaredField("ultimoPlano").apply { isAccessible = true }
            .setLong(app.estado, System.currentTimeMillis() - 6 * 60_000L)
        escenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun volverTras5MinutosPideLaHuella() {
        // Con la sesión guardada abre bloqueada.
        app.esperar("Coder está bloqueado")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.esperar("Arreglar el carrito")
        volverTras6Minutos()
        app.esperar("Coder está bloqueado")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelada")
        app.esperar("Coder está bloqueado")
        app.compose.onNodeWithText("Cerrar sesión").performClick()
        app.esperar("Continuar con Omnia ID")
        assertEquals(null, Plataforma.leerSecreto("sesion"))
    }
}

/** Versión nueva en el host: se ofrece; "Luego" la deja, "Actualizar" la descarga y la entrega al instalador. */
@RunWith(RobolectricTestRunner::class)
class VersionTest {
    @get:Rule val app = ReglaApp(SEMILLA.replace("\"versionCode\": 1, \"versionName\": \"1.0\"", "\"versionCode\": 2, \"versionName\": \"2.0\""))

    @Test fun laVersionNuevaSeOfreceYSeInstala() {
        app.esperar("Nueva versión 2.0")
        app.compose.onNodeWithText("Luego").performClick()
        app.hasta { app.compose.onAllNodesWithText("Nueva versión 2.0").fetchSemanticsNodes().isEmpty() }
        // Se revisa otra vez al volver a la app.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.esperar("Nueva versión 2.0")
        // El instalador del sistema avisa en el hilo principal cuando la sesión con el APK terminó.
        var instalada = false
        RuntimeEnvironment.getApplication().packageManager.run {
            shadowOf(this).setCanRequestPackageInstalls(true)
            packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
                override fun onCreated(id: Int) {}
                override fun onBadgingChanged(id: Int) {}
                override fun onActiveChanged(id: Int, activa: Boolean) {}
                override fun onProgressChanged(id: Int, avance: Float) {}
                override fun onFinished(id: Int, exito: Boolean) { instalada = exito }
            }, Handler(Looper.getMainLooper()))
        }
        app.compose.onNodeWithText("Actualizar").performClick()
        app.esperar("Actualizando…")
        app.hasta(30_000) { instalada }
        // Mientras no es cerrable, la tecla atrás no quita la hoja de la vista.
        app.compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        app.compose.onNodeWithText("Actualizando…").assertIsDisplayed()
    }
}
