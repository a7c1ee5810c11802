/*
 * Checks that installing a newer release downloads the APK into the cache while reporting
 * progress, hands it to the system PackageInstaller, and deletes it once the session succeeds. A
 * checksum mismatch, a failed download or a missing install permission each return a message
 * before any session is opened. Setup sets the bridge, starts the host from SEMILLA, saves its URL
 * as the server and then fetches the release that host publishes, so every test installs that
 * release.
 */
package pe.seldenex.coder.platform

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pe.seldenex.coder.data.Api
import pe.seldenex.coder.data.Release
import pe.seldenex.coder.stubs.Anfitrion
import pe.seldenex.coder.stubs.SEMILLA

/** Una versión nueva del host: se descarga con avance, se revisa y se entrega al instalador del sistema. */
@RunWith(RobolectricTestRunner::class)
class InstalarVersionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = Anfitrion(SEMILLA)
    /**
     * A getter, so each read takes the installer from the package manager that Robolectric shadows
     * in the running test.
     */
    private val instalador get() = app.packageManager.packageInstaller
    private lateinit var version: Release

    /**
     * Install permission is granted here so the happy path is not stopped, and the sad path turns
     * it off again on its own.
     */
    @Before fun arrancar() {
        PuenteAndroid.app = app
        host.iniciar()
        Plataforma.guardar("servidor", host.url)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Api gets a token provider that returns null, so the release check needs no session; the
        // !! fails setup if the host publishes no release.
        version = runBlocking { Api { null }.ultimaVersion() }!!
    }

    @After fun cerrar() = host.close()

    /**
     * The file name the download is expected to use, built from versionCode; with versionCode 1 it
     * is coder-1.apk in the cache dir.
     */
    private val apk get() = File(app.cacheDir, "coder-${version.versionCode}.apk")

    @Test fun laVersionNuevaSeDescargaYPasaAlInstalador() {
        val avance = mutableListOf<Float>()
        // A null result means success, and the progress callback collects the fractions reported,
        // the last of which must be 1.
        assertNull(runBlocking { Plataforma.instalarVersion(version) { avance += it } })
        assertEquals(1f, avance.last())
        // single() also fails if zero or several sessions were opened.
        val sesion = instalador.allSessions.single()
        assertTrue(apk.length() > 0)
        // El sistema avisa el resultado a ReceptorInstalacion, que borra el APK temporal.
        shadowOf(instalador).setSessionSucceeds(sesion.sessionId)
        // Draining the main looper delivers the session result so the receiver can run before the
        // file check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(apk.exists())
    }

    @Test fun sinCoincidirElSha256oSinPermisoNoSeInstala() {
        // A copy with a different sha256 must be rejected after download, leaving neither the file
        // nor a session.
        val e = runBlocking { Plataforma.instalarVersion(version.copy(sha256 = "0".repeat(64))) {} }
        assertEquals("La descarga no coincide con la versión publicada", e)
        assertFalse(apk.exists())
        assertTrue(instalador.allSessions.isEmpty())

        // Only the prefix is compared, since the message goes on with details of the failure.
        assertTrue(runBlocking { Plataforma.instalarVersion(version.copy(url = host.url + "/no-existe.apk")) {} }!!
            .startsWith("No se pudo descargar la versión"))

        // Without install permission the call returns a prompt and opens the system screen for
        // unknown app sources.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("Permite que Coder instale apps y vuelve a intentarlo", runBlocking { Plataforma.instalarVersion(version) {} })
        val ajustes: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertTrue(instalador.allSessions.isEmpty())
    }
}
