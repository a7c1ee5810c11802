/*
 * A no-argument callback that passes the stored string to Plataforma.abrirUrl.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.platform.Plataforma

internal class TareasAbrirEnlace(private val u: String) : Function0<Unit> {
    override operator fun invoke() {
        Plataforma.abrirUrl(u)
    }
}
