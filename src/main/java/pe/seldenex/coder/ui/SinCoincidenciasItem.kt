/*
 * Draws the fixed "Sin coincidencias." message as a lazy-list item, padded 16 dp on every side, at
 * 14 sp and coloured with c.tenue.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SinCoincidenciasItem(
    private val c: Colores,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        Text(
            "Sin coincidencias.",
            modifier = Modifier.padding(16.dp),
            color = c.tenue,
            fontSize = 14.sp,
        )
    }
}
