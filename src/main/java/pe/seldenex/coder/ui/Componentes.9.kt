package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FilaInterruptor(
    titulo: String,
    detalle: String,
    activo: Boolean,
    cambiar: (Boolean) -> Unit,
) {
    val colores = LocalColores.current
    // The whole row toggles by passing the negation of activo, and the switch gets the same
    // callback, so both paths report the new value and the caller must feed it back through
    // activo.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { cambiar(!activo) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f lets long text wrap while the switch keeps its place at the end.
        Column(Modifier.weight(1f)) {
            Text(titulo, fontSize = 15.sp, color = colores.texto)
            // A blank detalle leaves no second line and no empty gap.
            if (detalle.isNotBlank()) {
                Text(detalle, fontSize = 13.sp, color = colores.tenue, lineHeight = 18.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        InterruptorCoder(activo, cambiar)
    }
}

@Composable
fun Separador() {
    val colores = LocalColores.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colores.linea)
    )
}
