package pe.seldenex.coder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.FileEntry
import pe.seldenex.coder.data.PickedFile
import pe.seldenex.coder.platform.Plataforma
import pe.seldenex.coder.platform.Reciente
import pe.seldenex.coder.platform.TipoAdjunto

/**
 * Hoja para adjuntar: recientes, cámara, fotos, documentos, marcar una captura y, dentro de un chat,
 * referenciar un archivo del proyecto ([alReferenciar] recibe su ruta relativa).
 */
@Composable
internal fun HojaAdjuntos(
    estado: AppState,
    cerrar: () -> Unit,
    chatId: String?,
    alReferenciar: ((String) -> Unit)?,
    alElegir: (List<PickedFile>) -> Unit,
) {
    val colores = LocalColores.current
    val elegidos = remember { mutableStateListOf<Reciente>() }
    // null mientras cargan los recientes.
    val recientes = remember { mutableStateOf<List<Reciente>?>(null) }
    val aMarcar = remember { mutableStateOf<PickedFile?>(null) }
    val verProyecto = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { recientes.value = Plataforma.recientes() }

    if (verProyecto.value && chatId != null && alReferenciar != null) {
        DelProyecto(estado, chatId, { verProyecto.value = false }) { rel -> alReferenciar(rel); cerrar() }
    } else {
        HojaCoder("Adjuntar", cerrar) {
            HojaAdjuntosContenido(chatId, colores, elegidos, alElegir, cerrar, recientes.value, alReferenciar, aMarcar, verProyecto)
        }
    }
    // La captura marcada se adjunta en lugar de la original.
    aMarcar.value?.let { original ->
        PantallaMarcar(original, { aMarcar.value = null }) { marcada ->
            aMarcar.value = null
            alElegir(listOf(marcada))
            cerrar()
        }
    }
}

/** Abre el selector del sistema; lo elegido se adjunta y la hoja se cierra. */
internal fun elegir(alElegir: (List<PickedFile>) -> Unit, onCerrar: () -> Unit, tipo: TipoAdjunto) {
    Plataforma.elegirArchivos(tipo) { lista ->
        if (lista.isNotEmpty()) alElegir(lista)
        onCerrar()
    }
}

/** "Del proyecto": recorre las carpetas del chat y elige un archivo por su ruta. */
@Composable
private fun DelProyecto(estado: AppState, chatId: String, volver: () -> Unit, elegir: (String) -> Unit) {
    val colores = LocalColores.current
    val ruta = remember { mutableStateOf("") }
    val lista = remember { mutableStateOf<List<FileEntry>>(emptyList()) }
    LaunchedEffect(ruta.value) { estado.lanzar { cargarArchivos(estado, chatId, ruta.value, lista) } }
    HojaCoder(ruta.value.ifEmpty { "Del proyecto" }, volver) {
        ListaArchivos(lista.value, ruta, colores, elegir)
    }
}
