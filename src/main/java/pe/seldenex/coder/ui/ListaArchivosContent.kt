/*
 * Shows a clickable column of folder entries, at most 200 rows. The current relative path lives in
 * the caller's MutableState. Tapping a folder appends its name to that state, and tapping a file
 * passes its relative path to elegir.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.FileEntry

/**
 * Lista de entradas de la carpeta actual (como mucho 200).
 * Una carpeta navega a su interior; un archivo se elige.
 */
@Composable
internal fun ListaArchivos(
    lista: List<FileEntry>,
    ruta: MutableState<String>,
    colores: Colores,
    elegir: (String) -> Unit,
) {
    Column {
        // Entries past the first 200 are not rendered, and take keeps their order.
        lista.take(200).forEach { entrada ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // An empty path stands for the top folder, so no leading slash is added;
                        // for example, path "src" and entry "main" give "src/main".
                        val rel = if (ruta.value.isEmpty()) entrada.name
                        else "${ruta.value}/${entrada.name}"
                        // Folders only change the path state and never call elegir.
                        if (entrada.dir) ruta.value = rel else elegir(rel)
                    }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
            ) {
                Icon(
                    if (entrada.dir) Icons.Default.Folder else Icons.Default.Description,
                    null, Modifier.size(18.dp), tint = colores.tenue,
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives the name the rest of the row width, and the name is cut to a
                // single line.
                Text(entrada.name, color = colores.texto, fontSize = 14.sp,
                    fontFamily = FuenteCodigo, maxLines = 1, modifier = Modifier.weight(1f))
            }
        }
    }
}
