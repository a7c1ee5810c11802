/*
 * Checks under Robolectric that the shared module's inter font resource loads from a real
 * activity's resources.
 */
package pe.seldenex.coder

import androidx.activity.ComponentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pe.seldenex.coder.shared.R

@RunWith(RobolectricTestRunner::class)
class FuentesTest {
    @Test fun lasFuentesDeRecursosCargan() {
        val actividad = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        check(actividad.resources.getFont(R.font.inter) != null)
    }
}
