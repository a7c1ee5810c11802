/*
 * Exercises Plataforma behaviour that needs no host: per-chat notifications whose buttons depend
 * on the approval, the foreground watcher service, drawing strokes on and downscaling images,
 * callbacks that answer empty without an activity, the biometric prompt, opening a URL nothing
 * handles, and the install result receiver. Each test starts from a bridge holding only the
 * application, with notification permission granted, so an activity or callback left by another
 * test cannot change the result.
 */
package pe.seldenex.coder.platform

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** Reglas de la plataforma que no pasan por el host: avisos, imágenes, ganchos sin actividad. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PlataformaTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter returning the shadow of the notification manager, used to read what was posted.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * PuenteAndroid fields outlive a single test, so the activity and both callbacks are cleared
     * before each one.
     */
    @Before fun puente() {
        PuenteAndroid.app = app
        PuenteAndroid.actividad = null
        PuenteAndroid.dictar = null
        PuenteAndroid.elegir = null
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Builds an approval notice with a fixed title and text; a null id leaves nothing to decide,
     * and peligro marks a dangerous request.
     */
    private fun aprobacion(chat: String, id: String?, peligro: Boolean = false) =
        Aviso(chat, TipoAviso.APROBACION, "Claude · Chat", "Pide permiso: ls", "claude", id, peligro)

    @Test fun botonesDelAvisoSegunLaAprobacion() {
        Plataforma.notificar(aprobacion("c1", "a1"))
        Plataforma.notificar(aprobacion("c1", "a2"))   // mismo chat: reemplaza
        Plataforma.notificar(aprobacion("c2", "a3", peligro = true))
        Plataforma.notificar(aprobacion("c3", null))
        // Notifications are grouped as coder-<chat>, so the four calls give three groups because
        // c1's second notice replaces its first.
        val porChat = nm.allNotifications.associateBy { it.group }
        assertEquals(3, porChat.size)
        // A plain approval offers allow and deny, a dangerous one only offers to open the app and
        // confirm with a fingerprint, and one without an id has no actions at all.
        assertEquals(listOf("Permitir", "Rechazar"), porChat["coder-c1"]!!.actions.map { it.title.toString() })
        assertEquals(listOf("Abrir para aprobar con huella"), porChat["coder-c2"]!!.actions.map { it.title.toString() })
        assertNull(porChat["coder-c3"]!!.actions)
        // Removing c1's notice leaves the other two chats' notices.
        Plataforma.quitarAviso("c1")
        assertEquals(2, nm.allNotifications.size)
    }

    @Test fun sinPermisoDeAvisosNoSeNotifica() {
        // With POST_NOTIFICATIONS denied, notificar posts nothing instead of failing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Plataforma.notificar(Aviso("c1", TipoAviso.LISTO, "Listo", "Terminó.", "codex"))
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun vigiaMuestraLosChatsTrabajando() {
        // Turning the watcher off first leaves it in a known stopped state, so the next call must
        // start the service.
        Plataforma.vigilar(false, "")
        Plataforma.vigilar(true, "2 chats trabajando")
        val inicio = shadowOf(app).nextStartedService
        assertEquals(ServicioVigia::class.java.name, inicio.component!!.className)
        // Robolectric builds the service from the captured intent, and startCommand moves it to
        // the foreground with its fixed notification.
        val servicio = Robolectric.buildService(ServicioVigia::class.java, inicio).create().startCommand(0, 1).get()
        val fijo = shadowOf(servicio).lastForegroundNotification
        // android.text is the extras key holding the notification's body text.
        assertEquals("2 chats trabajando", fijo.extras.getString("android.text"))
        // Ya en primer plano, un texto nuevo se publica bajo el mismo id, sin otro arranque.
        Plataforma.vigilar(true, "1 chat trabajando")
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("1 chat trabajando", nm.getNotification(Avisos.ID_FIJO).extras.getString("android.text"))
        Plataforma.vigilar(false, "")
        // Turning it off stops the same service class that was started.
        assertEquals(ServicioVigia::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Returns a plain white PNG of the given size, so any coloured pixel must come from the drawn
     * strokes.
     */
    private fun png(an: Int, al: Int): ByteArray {
        val bmp = Bitmap.createBitmap(an, al, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Native graphics mode makes drawing and pixel reads real instead of no-ops.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun marcarDibujaLosTrazosEnFraccionesDeLaImagen() {
        // Points are fractions of the image: on 200×100 the stroke runs from x 20 to x 180 at y
        // 50, so (100, 50) lies on it, (100, 45) is inside its 10 px width, while (100, 10) and
        // (5, 50) stay white.
        val marcada = Plataforma.marcarImagen(png(200, 100), listOf(listOf(0.1f to 0.5f, 0.9f to 0.5f)), Color.RED, 0.05f)!!
        val bmp = BitmapFactory.decodeByteArray(marcada, 0, marcada.size)
        assertEquals(200, bmp.width)
        assertEquals(Color.RED, bmp.getPixel(100, 50))
        assertEquals(Color.RED, bmp.getPixel(100, 45))    // grosor 0.05 × 200 = 10 px
        assertEquals(Color.WHITE, bmp.getPixel(100, 10))
        assertEquals(Color.WHITE, bmp.getPixel(5, 50))
        // Bytes that are not an image give null, not an exception.
        assertNull(Plataforma.marcarImagen("no es imagen".toByteArray(), emptyList(), Color.RED, 0.05f))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun decodificarAchicaAlLadoMaximo() {
        // The longer side is scaled down to the maximum while keeping the ratio: 800×400 with a
        // maximum of 100 becomes 100×50.
        val img = Plataforma.decodificarImagen(png(800, 400), 100)!!
        assertEquals(100, img.width)
        assertEquals(50, img.height)
        assertNull(Plataforma.decodificarImagen("no es imagen".toByteArray(), 100))
    }

    /**
     * With no activity in the bridge, dictation answers null, the picker answers an empty list,
     * and the fingerprint request answers false.
     */
    @Test fun sinActividadNoHayDictadoSelectorNiHuella() {
        var dicho: String? = "x"
        Plataforma.dictar { dicho = it }
        assertNull(dicho)
        var elegidos: Int? = null
        Plataforma.elegirArchivos(TipoAdjunto.FOTOS) { elegidos = it.size }
        assertEquals(0, elegidos)
        // The request runs on Main, so the looper is drained before reading; getCompleted also
        // throws if the coroutine has not finished.
        val huella = CoroutineScope(Dispatchers.Main).async { Plataforma.pedirHuella("Desbloquear Coder", "Toca el sensor de huella") }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(huella.getCompleted())
    }

    @Test fun laHuellaDejaPasarSoloSiSeReconoce() {
        // Making the biometric manager report it can authenticate is what makes huellaDisponible
        // true.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        assertTrue(Plataforma.huellaDisponible)
        // The prompt needs a live activity, set in the bridge the way the app sets it.
        PuenteAndroid.actividad = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val alcance = CoroutineScope(Dispatchers.Main)
        val reconocida = alcance.async { Plataforma.pedirHuella("Desbloquear Coder", "Toca el sensor de huella") }
        shadowOf(Looper.getMainLooper()).idle()
        // A successful scan resumes the request with true, while a user-cancelled scan below
        // resumes it with false.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reconocida.getCompleted())
        val cancelada = alcance.async { Plataforma.pedirHuella("Aprobar acción", "rm -rf") }
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelada")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cancelada.getCompleted())
    }

    @Test fun abrirDevuelveFalseSinAppQueAtienda() {
        // With checkActivities on, starting an activity nothing resolves throws, and abrir reports
        // that as false.
        shadowOf(app).checkActivities(true)
        assertFalse(Plataforma.abrir("https://coder.example/archivo.zip"))
    }

    @Test fun elResultadoDeLaInstalacionPideConfirmarOBorraElApk() {
        // A file posing as a downloaded APK; the receiver finds it through the apk extra.
        val apk = File(app.cacheDir, "coder-9.apk").apply { writeText("apk") }
        val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action makes the receiver start the system confirmation intent and keep the
        // APK, and only a success status deletes it.
        ReceptorInstalacion().onReceive(app, Intent().putExtra("apk", apk.path)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirmar))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        assertTrue(apk.exists())
        ReceptorInstalacion().onReceive(app, Intent().putExtra("apk", apk.path)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertFalse(apk.exists())
    }
}
