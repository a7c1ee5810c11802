/*
 * Runs a real Api against the Anfitrion stub, seeded with SEMILLA_DATOS, to check how host errors
 * become ApiError and how the token is used. Each test gets a fresh host, and its URL is stored as
 * the servidor preference.
 */
package pe.seldenex.coder.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.PuenteAndroid
import pe.seldenex.coder.stubs.Anfitrion

/** Semilla mínima de las pruebas de datos: una usuaria, un proyecto, una cuenta, un chat y un reporte. */
internal const val SEMILLA_DATOS = """{
 "usuarios": [{"id": "u1", "email": "ana@coder.pe", "name": "Ana", "clave": "clave1"}],
 "proyectos": [{"id": "p1", "name": "Web"}],
 "cuentas": [{"id": "a1", "platform": "claude", "label": "Claude", "status": "ready"}],
 "chats": [{"id": "c1", "title": "Arreglar login", "cli": "claude", "projectId": "p1", "accountId": "a1"}],
 "reportes": [{"id": "r1", "titulo": "Falla al pagar", "estado": "esperando"}]
}"""

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var host: Anfitrion

    @Before fun antes() {
        PuenteAndroid.app = ApplicationProvider.getApplicationContext()
        host = Anfitrion(SEMILLA_DATOS).iniciar()
        Plataforma.guardar("servidor", host.url)
    }

    @After fun despues() = host.close()

    /**
     * Runs the suspending block inside runBlocking, so assertThrows sees its exception. Any other
     * exception type, or none, fails the test; the ApiError is returned so its status and message
     * can be checked.
     */
    private fun falla(bloque: suspend () -> Unit): ApiError =
        assertThrows(ApiError::class.java) { runBlocking { bloque() } }

    /** check: el texto de `{"error"}` y el código del host; sin JSON, "Error <código>". El servidor se lee en cada llamada. */
    @Test fun checkDaElTextoYElCodigoDelHost() = runBlocking {
        var token: String? = null
        // The Api reads token through this lambda, so assigning token later changes the next
        // requests without building a new Api.
        val api = Api { token }
        falla { api.me() }.let { assertEquals(401, it.status); assertEquals("Sesión vencida. Vuelve a entrar.", it.message) }
        falla { api.ingresarConClave("ana@coder.pe", "mala") }.let { assertEquals(401, it.status); assertEquals("Correo o clave incorrectos", it.message) }

        token = api.ingresarConClave("ana@coder.pe", "clave1").token
        assertEquals("ana@coder.pe", api.me().user.email)
        assertEquals(listOf("c1"), api.chats().map { it.id })

        // The preference is changed after api was built, and the next call already goes to the new
        // base URL.
        Plataforma.guardar("servidor", host.url + "/otro")
        falla { api.chats() }.let { assertEquals(404, it.status); assertEquals("Error 404", it.message) }
    }
}
