/*
 * Renders one row of a file list in a lazy list, picked by index from items. The row shows a
 * folder or book icon, the entry name and, for non-directories only, a size in KB. Clicks go to a
 * ClicArchivo built from the constructor values, which are passed on unchanged.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.FileEntry

class ArchivoItem(
    private val items: List<FileEntry>,
    private val ruta: String,
    private val estado: AppState,
    private val chatId: String,
    private val abierto: MutableState<Pair<String, String>?>,
    private val colores: Colores,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, or this throws.
        val entry = items[i]
        // The handler is rebuilt only when one of these five keys changes; otherwise
        // recompositions reuse the same instance.
        val onClick = remember(ruta, entry, estado, chatId, abierto) {
            ClicArchivo(ruta, entry, estado, chatId, abierto)
        }
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (entry.dir) Icons.Default.Folder else Icons.AutoMirrored.Filled.MenuBook,
                null,
                Modifier.size(18.dp),
                tint = colores.tenue,
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the name take the leftover width, which pushes the size text to the
            // row's end.
            Text(entry.name, color = colores.texto, fontFamily = FuenteCodigo, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // Directories show no size
            if (!entry.dir) {
                // With an integer size this truncates: 1500 gives 1 KB, and anything under 1024
                // shows 0 KB.
                Text("${entry.size / 1024} KB", color = colores.tenue, fontSize = 12.sp)
            }
        }
    }
}
