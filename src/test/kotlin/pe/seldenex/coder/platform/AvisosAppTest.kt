/*
 * Opens MainActivity through ReglaApp and checks the notifications and the ServicioVigia service.
 * An outer rule first disables biometrics and grants notification permission, then lets ReglaApp
 * open the app. Each test moves the activity to CREATED, so it is no longer visible, and sends a
 * message to c1 straight through the API. It then polls the shadow NotificationManager or the
 * shadow service records, draining the main looper between tries.
 */
package pe.seldenex.coder.platform

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import pe.seldenex.coder.ReglaApp
import pe.seldenex.coder.stubs.s

/** Los trabajos de la plataforma por MainActivity contra el sustituto: avisos y vigía. */
@RunWith(RobolectricTestRunner::class)
class AvisosAppTest {
    private val contexto = ApplicationProvider.getApplicationContext<Application>()
    private val app = ReglaApp()

    /** Robolectric trae huella configurada: se quita antes de abrir la app, para que no arranque bloqueada. */
    @get:Rule val reglas: TestRule = RuleChain.outerRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                // Runs before ReglaApp opens the activity, because RuleChain places app inside
                // this rule.
                Shadow.extract<ShadowBiometricManager>(contexto.getSystemService(BiometricManager::class.java))
                    .setCanAuthenticate(false)
                shadowOf(contexto).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                base.evaluate()
            }
        }
    }.around(app)

    /**
     * Tests the condition before each drain and puts the host's request log in the timeout message
     * to help diagnosis.
     */
    private fun esperar(ms: Long = 10_000, hasta: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (!hasta()) {
            check(System.currentTimeMillis() < fin) { "No se cumplió a tiempo: ${app.host.pedidos}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Leaves out notifications on the "trabajando" channel.
     */
    private fun avisos(): List<Notification> =
        shadowOf(contexto.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId != "trabajando" }

    private fun Notification.texto() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** La app abierta, con sus chats, pasa a segundo plano; luego se escribe en c1. */
    private fun enPlanoYEnviar(texto: String) {
        // Allows up to 30 s for the chat list to show before the app is moved to the background.
        app.esperar("Arreglar el carrito", 30_000)
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Pops every recorded service stop, so a later nextStoppedService check sees only this
        // test's stop.
        while (shadowOf(contexto).nextStoppedService != null) Unit   // el vigía de la prueba anterior
        // Sent through the API directly, because the activity is no longer in front.
        runBlocking { app.estado.api.enviar("c1", texto, emptyList()) }
    }

    @Test fun permitirDesdeElAvisoDecideSinAbrirLaApp() {
        enPlanoYEnviar("$ npm test")
        // Only the approval notice carries actions, so it is picked out that way; Permitir is then
        // fired through its PendingIntent.
        esperar { avisos().any { it.actions != null } }
        val aviso = avisos().single { it.actions != null }
        assertEquals("Pide permiso: npm test", aviso.texto())
        aviso.actions.first { it.title == "Permitir" }.actionIntent.send()
        esperar { app.host.ver { eventos["c1"].orEmpty().any { it.s("kind") == "approval" && it.s("status") == "allowed" } } }
        // El turno sigue: el aviso de aprobación da paso al de "terminó", y la app no se abrió.
        esperar { avisos().any { it.texto() == "Permitido: `npm test`." } }
        // The approval notice is gone and only the completion notice remains. No activity was
        // started by the action.
        assertEquals(1, avisos().size)
        assertNull(shadowOf(contexto).nextStartedActivity)
    }

    @Test fun unChatQueTerminaOFallaAvisa() {
        enPlanoYEnviar("hola")
        esperar { avisos().any { it.texto() == "Recibí: «hola»" } }
        // The completion notice goes to the "chats" channel. A pushed error status then brings the
        // error text.
        assertEquals("chats", avisos().single().channelId)
        app.host.empujar("chat_status", "chatId" to "c1", "status" to "error")
        esperar { avisos().any { it.texto() == "El chat se detuvo con un error." } }
    }

    @Test fun elVigiaMuestraLosChatsTrabajando() {
        app.host.pausa = 1_500
        enPlanoYEnviar("hola")
        // Waits for a startService aimed at ServicioVigia, then builds that service from the same
        // intent and runs onStartCommand to read its foreground notification.
        esperar { shadowOf(contexto).peekNextStartedService()?.component?.className == ServicioVigia::class.java.name }
        val inicio = shadowOf(contexto).nextStartedService
        val servicio = Robolectric.buildService(ServicioVigia::class.java, inicio).create().startCommand(0, 1).get()
        assertEquals("1 chat trabajando", shadowOf(servicio).lastForegroundNotification.texto())
        // Al terminar el turno se apaga.
        esperar { shadowOf(contexto).nextStoppedService?.component?.className == ServicioVigia::class.java.name }
    }
}
