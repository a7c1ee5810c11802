package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.FileEntry
import pe.seldenex.coder.data.Project
import pe.seldenex.coder.data.horaLima

/** Guarda las reglas y los criterios de verificación de un proyecto y cierra la hoja. */
private suspend fun hojaReglasGuardar(
    estado: AppState, proyecto: Project, listo: () -> Unit, cerrar: () -> Unit,
    reglas: MutableState<String>, verificar: MutableState<String>,
) {
    // Values are trimmed before saving. If editarProyecto throws, neither listo nor cerrar runs,
    // so the sheet stays open.
    estado.api.editarProyecto(proyecto.id, reglas.value.trim(), verificar.value.trim())
    listo()
    cerrar()
}

/**
 * Restaura el proyecto desde su respaldo y avisa de la hora de ese respaldo.
 *
 * `trabajando` vuelve a `false` en `finally`, también cuando la restauración falla.
 */
private suspend fun hojaRestaurar(
    estado: AppState, proyectoId: String, cerrar: () -> Unit,
    destino: MutableState<String>, trabajando: MutableState<Boolean>,
) {
    try {
        // If the restore throws, no notice is shown and the sheet stays open.
        val restaurado = estado.api.restaurarProyecto(proyectoId, destino.value)
        estado.avisar("Restaurado desde el respaldo de ${horaLima(restaurado.desde)}")
        cerrar()
    } finally {
        trabajando.value = false
    }
}

/** Carga una carpeta del proyecto y la vuelca a la lista que la pinta. */
private suspend fun cargarArchivos(
    estado: AppState, chatId: String, ruta: String, lista: MutableState<List<FileEntry>>,
) {
    // Replaces the whole list. If the call throws, the previous list stays as it was.
    lista.value = estado.api.archivos(chatId, ruta)
}

/** Lee un fichero de texto y lo deja listo para que [ContenidoArchivo] lo pinte. */
internal suspend fun abrirArchivoTexto(
    chatId: String, sub: String, estado: AppState, abierto: MutableState<Pair<String, String>?>,
) {
    // The path goes first in the pair and the text second, which is what ContenidoArchivo reads.
    abierto.value = sub to estado.api.archivoTexto(chatId, sub)
}

/** El contenido de un fichero abierto, recortado a 60 000 caracteres. */
@Composable
private fun LazyItemScope.ContenidoArchivo(a: Pair<String, String>) {
    // A 100 000-character file shows only its first 60 000 characters, inside a code block.
    TextoRico("```\n${a.second.take(60_000)}\n```")
}

@Composable
private fun LazyItemScope.CargandoArchivo(c: Colores) {
    Text("Cargando…", color = c.tenue)
}

@Composable
private fun LazyItemScope.CarpetaVacia(c: Colores) {
    Text("Carpeta vacía.", color = c.tenue)
}
