/*
 * Small dimmed 11sp hint telling the user the row can be swiped sideways.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.ChatSwipeHint(colores: Colores) =
    Text("desliza ↔", color = colores.tenue, fontSize = 11.sp)
