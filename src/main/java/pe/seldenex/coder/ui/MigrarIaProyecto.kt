package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.Project

suspend fun migrarIaProyecto(
    estado: pe.seldenex.coder.data.AppState,
    p: Project,
    cerrar: () -> Unit,
    listo: () -> Unit,
    cliDelegate: MutableState<String?>,
    cuentaDelegate: MutableState<String?>
) {
    // A null from either reader is sent as an empty string. If this call throws, neither callback
    // below runs.
    estado.api.iaProyecto(p.id, hojaIaProyectoLambda1(cliDelegate) ?: "", hojaIaProyectoLambda4(cuentaDelegate) ?: "")
    cerrar()
    listo()
}
