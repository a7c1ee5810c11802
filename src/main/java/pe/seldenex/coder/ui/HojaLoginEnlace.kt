package pe.seldenex.coder.ui

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.platform.Plataforma

/** Botón para abrir el enlace de inicio de sesión; mientras no llega, un aviso. */
@Composable
internal fun HojaLoginEnlace(enlace: String?, cli: String, marca: Marca, colores: Colores) {
    if (enlace != null) {
        // Any cli other than codex or antigravity, including unknown ones, is labelled Claude.
        val texto = "Abrir " + when (cli) { "codex" -> "ChatGPT"; "antigravity" -> "Google"; else -> "Claude" }
        BotonPrincipal(texto, colorFondo = marca.color, colorTexto = sobreMarca, alTocar = { Plataforma.abrirUrl(enlace) })
    } else {
        // Shown while enlace is null; the button appears once it arrives.
        Text("Preparando el enlace…", color = colores.tenue, fontSize = 14.sp)
    }
}
