/*
 * Shows one folder of a chat's workspace, or the text of a single file, and loads again whenever
 * chatId or ruta changes. Loading first treats ruta as a folder. If that fails, it tries to open
 * ruta as a text file. If both fail, the error is shown through estado.avisar and the folder
 * appears empty. Cancellation is passed through and never reported as an error.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.FileEntry

/**
 * Archivos del workspace de un chat, carpeta [ruta] ("" = raíz). Una carpeta se abre como otra
 * pantalla; un archivo de texto se muestra aquí y "volver" lo cierra.
 */
@Composable
fun PantallaArchivos(estado: AppState, chatId: String, ruta: String) {
    val colores = LocalColores.current
    // All three holders are keyed by chatId and ruta, so moving to another folder or chat starts
    // with fresh state.
    val lista = remember(chatId, ruta) { mutableStateOf<List<FileEntry>>(emptyList()) }
    val cargando = remember(chatId, ruta) { mutableStateOf(true) }
    // Archivo abierto: ruta relativa y texto.
    val abierto = remember(chatId, ruta) { mutableStateOf<Pair<String, String>?>(null) }
    LaunchedEffect(chatId, ruta) {
        runCatching { cargarArchivos(estado, chatId, ruta, lista) }
            // ruta puede ser un archivo (un entregable, por ejemplo): entonces se muestra su texto.
            .recoverCatching { if (it is CancellationException) throw it; abrirArchivoTexto(chatId, ruta, estado, abierto) }
            .onFailure { if (it !is CancellationException) estado.avisar(it.message ?: "No se pudo") }
        // Runs after success and after failure alike, so the loading row always clears.
        cargando.value = false
    }
    Column(Modifier.fillMaxSize()) {
        Encabezado(abierto.value?.first ?: ruta.ifEmpty { "Archivos" }, {
            // Back closes a file opened from this folder's list. When ruta itself is the open
            // file, back leaves the screen instead.
            if (abierto.value != null && abierto.value?.first != ruta) abierto.value = null else estado.atras()
        })
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            val a = abierto.value
            val filas = lista.value
            // Order of precedence: open file, then loading, then empty folder, then the rows.
            when {
                a != null -> item { ContenidoArchivo(a) }
                cargando.value -> item { CargandoArchivo(colores) }
                filas.isEmpty() -> item { CarpetaVacia(colores) }
                else -> items(filas.size, contentType = ArchivosItemsContentType(ArchivosItemsNullContentType, filas)) { i ->
                    ArchivoItem(filas, ruta, estado, chatId, abierto, colores)(this, i)
                }
            }
        }
    }
}
