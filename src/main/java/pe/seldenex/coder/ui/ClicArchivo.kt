/*
 * Handles a tap on a file list entry. It joins the current folder and the entry name into a
 * relative path, opens directories as a new screen, loads text files under 400 000 bytes, and
 * otherwise shows a notice.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.FileEntry
import pe.seldenex.coder.data.Pantalla

/** Entra en una carpeta o abre un fichero pequeño para leerlo. */
internal class ClicArchivo(
    private val ruta: String,
    private val f: FileEntry,
    private val estado: AppState,
    private val chatId: String,
    private val abierto: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // At the root, where ruta is empty, the name stands alone, so "src" stays "src" rather
        // than "/src".
        val sub = if (ruta.isEmpty()) f.name else "$ruta/${f.name}"
        if (f.dir) estado.ir(Pantalla.Archivos(chatId, sub))
        else if (f.size < 400_000L) estado.lanzar { abrirArchivoTexto(chatId, sub, estado, abierto) }
        else estado.avisar("Archivo demasiado grande para verlo aquí")
    }
}
