// Sustituto simple del servidor anfitrión de Coder, solo para pruebas y ensayos: no es el servidor real.
// Este archivo: el comando de arranque. Levanta el sustituto con stubs/semilla.json y MainActivity bajo Robolectric
// con la preferencia `servidor` apuntando a él, imprime los textos de la primera pantalla y guarda su captura.
//
//     mvn -q test -Dtest=Arrancar -Dsurefire.failIfNoSpecifiedTests=false [-Dcaptura=arranque.png] [-Desperar=600]
//
// -Desperar=N deja el sustituto escuchando N segundos más (para probarlo a mano: curl <url>/auth/login).
// No se llama *Test: `mvn test` no lo corre.
package pe.seldenex.coder.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pe.seldenex.coder.ReglaApp
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Arrancar {
    /** Sin sesión guardada: la primera pantalla es la de ingreso. */
    @get:Rule val app = ReglaApp(SEMILLA, sesion = null)

    @Test fun arrancar() {
        app.compose.waitForIdle()
        Thread.sleep(1_000)
        app.compose.waitForIdle()
        println("Sustituto del servidor en ${app.host.url} (semilla stubs/semilla.json)")
        println("Textos de la primera pantalla:")
        fun textos(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).filter { it.isNotBlank() } +
                n.children.flatMap { textos(it) }
        textos(app.compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val captura = File(System.getProperty("captura") ?: "target/arranque.png").absoluteFile
        captura.parentFile.mkdirs()
        // La vista se dibuja en un Bitmap (gráficos nativos de Robolectric): captureToImage espera un cuadro que aquí no llega.
        val vista = app.compose.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888).also { vista.draw(Canvas(it)) }
        captura.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: $captura")
        System.getProperty("esperar")?.toLongOrNull()?.let { println("El sustituto sigue en ${app.host.url} por $it s"); Thread.sleep(it * 1000) }
    }
}
