package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Modal bottom sheet with a title row. cerrar is only ever invoked when cerrable is true, from a
 * dismiss request or the close button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HojaCoder(
    titulo: String,
    cerrar: () -> Unit,
    cerrable: Boolean = true,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    val colores = localColores.current
    // Si la hoja no es cerrable, no se permite ocultarla.
    val estadoHoja = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { if (!cerrable) it != SheetValue.Hidden else true },
    )
    // This guard and the blocked Hidden state together make scrim taps, back and swipe-down do
    // nothing when not closable.
    ModalBottomSheet(
        onDismissRequest = { if (cerrable) cerrar() },
        sheetState = estadoHoja,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = colores.superficie,
        contentColor = colores.texto,
        tonalElevation = 0.dp,
        scrimColor = colores.velo,
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 10.dp, bottom = 6.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colores.linea)
            )
        },
    ) {
        // The title scrolls along with the content, so tall content stays reachable inside the
        // sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    titulo,
                    color = colores.texto,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                if (cerrable) BotonCerrar(cerrar)
            }
            contenido()
        }
    }
}

@Composable
fun BotonCerrar(alTocar: () -> Unit) {
    val colores = localColores.current
    // Clip comes before background and clickable so both the fill and the touch ripple stay
    // circular.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(colores.superficie2)
            .clickable(onClick = alTocar),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.Close, contentDescription = "Cerrar", modifier = Modifier.size(18.dp), tint = colores.texto)
    }
}
