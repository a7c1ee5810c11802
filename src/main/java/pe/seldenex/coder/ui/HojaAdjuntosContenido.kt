/*
 * Builds the body of an attachment sheet inside a column: an optional strip of recent items, six
 * picker tiles in two rows, a hint text and an attach button. Picked files leave through alElegir,
 * usually followed by onCerrar. The marking and project tiles only write to the caller-owned
 * states aMarcar and verProyecto, so the caller reacts to those changes. The elegidos list is
 * passed to the recent-item cells, and its size decides whether the attach button appears.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pe.seldenex.coder.data.PickedFile
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.Reciente
import pe.seldenex.coder.platform.TipoAdjunto

/**
 * Declared on ColumnScope so each section lands directly in the caller's column; results go out
 * only through callbacks and the passed states.
 */
@Composable
internal fun ColumnScope.HojaAdjuntosContenido(
    chatId: String?,
    colores: Colores,
    elegidos: SnapshotStateList<Reciente>,
    alElegir: (List<PickedFile>) -> Unit,
    onCerrar: () -> Unit,
    recientes: List<Reciente>?,
    alReferenciar: ((String) -> Unit)?,
    aMarcar: MutableState<PickedFile?>,
    verProyecto: MutableState<Boolean>,
) {
    // Recientes: mientras aún no cargan (null) se muestran 4 marcadores vacíos.
    if (recientes == null || recientes.isNotEmpty()) {
        // A loaded but empty list skips the whole section, while null shows placeholders instead.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Recientes", color = colores.tenue, fontSize = 13.sp,
                 fontWeight = FontWeight.SemiBold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (recientes == null) {
                    // Indices 0 to 3 are passed to the placeholder cells.
                    items(4) { i -> with(FondoHojaAdjuntos(colores)) { Contenido(i) } }
                } else {
                    // Each cell receives the full list, the shared elegidos and its own index i.
                    items(recientes.size) { i -> with(ContenidoHojaAdjuntos(recientes, elegidos, colores)) { Contenido(i) } }
                }
            }
        }
    }

    // Fila superior: orígenes de fotos/docs
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row into three equal widths; each tile passes a different
        // TipoAdjunto to elegir, together with both callbacks.
        Mosaico(Icons.Default.PhotoCamera, "Cámara", Modifier.weight(1f)) {
            elegir(alElegir, onCerrar, TipoAdjunto.CAMARA)
        }
        Mosaico(Icons.Default.Image, "Fotos", Modifier.weight(1f)) {
            elegir(alElegir, onCerrar, TipoAdjunto.FOTOS)
        }
        Mosaico(Icons.Default.Description, "Documentos", Modifier.weight(1f)) {
            elegir(alElegir, onCerrar, TipoAdjunto.DOCUMENTOS)
        }
    }
    // Same weights as the first row, so the tiles line up in columns.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Mosaico(Icons.Default.Folder, "Archivos", Modifier.weight(1f)) {
            elegir(alElegir, onCerrar, TipoAdjunto.CUALQUIERA)
        }
        // Marcar captura: si ya hay algo elegido en Recientes se marca el
        // primero; si no, se pide una foto.
        Mosaico(Icons.Default.Edit, "Marcar captura", Modifier.weight(1f)) {
            // Only the first chosen entry is marked, even when several are chosen.
            val reciente = elegidos.firstOrNull()
            if (reciente != null) {
                // leerReciente can return null, so aMarcar may be reset to null here.
                aMarcar.value = Plataforma.leerReciente(reciente)
            } else {
                // Unlike the other pickers, this path does not close the sheet; an empty result
                // leaves aMarcar unchanged.
                Plataforma.elegirArchivos(TipoAdjunto.FOTOS) { lista ->
                    lista.firstOrNull()?.let { aMarcar.value = it }
                }
            }
        }
        // Del proyecto: solo queda activo dentro de un chat que permite
        // referenciar archivos.
        Mosaico(
            Icons.Default.Code,
            "Del proyecto",
            Modifier.weight(1f),
            chatId != null && alReferenciar != null,
        ) {
            // Only sets the flag; the fourth argument above decides whether the tile is enabled.
            verProyecto.value = true
        }
    }

    // The hint text switches on chatId alone, naming the chat or the project workspace.
    Text(
        if (chatId == null) "PDF, Word, Excel, zip y cualquier archivo. Se guardan en el " +
            "workspace del chat. También puedes usar Compartir desde cualquier app de Android. " +
            "\"Del proyecto\" se activa dentro de un chat."
        else "PDF, Word, Excel, zip y cualquier archivo. Se guardan en el workspace del " +
            "proyecto. También puedes usar Compartir desde cualquier app de Android.",
        color = colores.tenue, fontSize = 12.sp, lineHeight = 17.sp,
    )

    if (elegidos.isNotEmpty()) {
        // The label counts every chosen entry, including ones that later fail to read.
        BotonPrincipal("Adjuntar ${elegidos.size}") {
            // Unreadable entries are dropped. With 3 chosen and 1 unreadable, alElegir gets 2; if
            // none can be read, alElegir is skipped but the sheet still closes.
            val archivos = elegidos.mapNotNull { Plataforma.leerReciente(it) }
            if (archivos.isNotEmpty()) alElegir(archivos)
            onCerrar()
        }
    }
}
