package pe.seldenex.coder.ui

import androidx.compose.ui.graphics.Color

/** Paleta de colores de la app, clara u oscura. */
data class Colores(
    val oscuro: Boolean,
    val fondo: Color,
    val superficie: Color,
    val superficie2: Color,
    val linea: Color,
    val texto: Color,
    val tenue: Color,
    val acento: Color,
    val sobreAcento: Color,
    val acentoSuave: Color,
    val ok: Color,
    val error: Color,
    val sumaTexto: Color, val sumaFondo: Color,
    val restaTexto: Color, val espera: Color, val esperaTexto: Color,
    val velo: Color,
    val claude: Marca,
    val codex: Marca,
    val antigravity: Marca,
) {
    /** Nombres con que algunas pantallas leen [ok] y [error]. */
    val exito: Color get() = ok
    val peligro: Color get() = error

    /**
     * Only "codex" and "antigravity" are matched; null or any other string, including "claude",
     * falls back to the claude brand.
     */
    fun marca(cli: String?): Marca = when (cli) {
        "codex" -> codex
        "antigravity" -> antigravity
        else -> claude
    }
}
