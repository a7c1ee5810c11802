package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.Project

suspend fun migrarCrearMigracion(
    estado: pe.seldenex.coder.data.AppState,
    p: Project,
    creadaDelegate: MutableState<pe.seldenex.coder.data.MigracionCreada?>,
    listaDelegate: MutableState<List<pe.seldenex.coder.data.MigracionInfo>>,
    creandoDelegate: MutableState<Boolean>
) {
    try {
        val creada: pe.seldenex.coder.data.MigracionCreada = estado.api.crearMigracion(p.id)
        hojaMigrarLambda15(creadaDelegate, creada)
        // The list is reloaded only after creation succeeded and its result was stored.
        hojaMigrarCargar(estado, p, listaDelegate)
    } finally {
        // Runs even when creating or reloading throws, so the creating flag never stays true.
        hojaMigrarLambda21(creandoDelegate, false)
    }
}
