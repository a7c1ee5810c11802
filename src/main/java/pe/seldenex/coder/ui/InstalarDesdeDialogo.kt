/*
 * Installs a release through Plataforma, copying each progress value and any returned error into
 * the given states.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.MutableState

import pe.seldenex.coder.data.Release
import pe.seldenex.coder.platform.Plataforma

suspend fun instalarDesdeDialogo(
    v: Release,
    progreso: MutableState<Float?>,
    error: MutableState<String?>,
) {
    val e = Plataforma.instalarVersion(v) { progreso.value = it }
    error.value = e
    // On success, progress keeps its last reported value.
    if (e != null) progreso.value = null
}
