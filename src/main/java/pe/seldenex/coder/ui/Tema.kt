/*
 * Defines a light and a dark palette and the composable that picks one. TemaCoder turns the tema
 * string into a dark flag and publishes the matching palette through LocalColores. It also sets
 * LocalContentColor to the palette's text color and gives the default text style the FuenteTexto
 * font. The three brand colors are shared, and each palette's Marca differs from the other only in
 * its second color.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** Paleta vigente; fuera de [TemaCoder] vale la clara. */
val LocalColores = staticCompositionLocalOf { ColoresClaros }

/** Texto e íconos sobre un relleno del color de la marca. */
val sobreMarca = Color.White

// Colores de marca de cada CLI, los mismos de las notificaciones (platform/Avisos.kt).
private val marcaClaude = Color(0xFFD97757)
/**
 * The same brand values are the first Marca color in both palettes, so a brand keeps its hue in
 * either theme.
 */
private val marcaCodex = Color(0xFF2F6FEB)
private val marcaAntigravity = Color(0xFF1E9E5A)

/**
 * Also the value LocalColores falls back to when no TemaCoder is above the caller. Entries whose
 * alpha byte is below FF, such as acentoSuave, sumaFondo and velo, are translucent tints.
 */
val ColoresClaros = Colores(
    oscuro = false,
    fondo = Color(0xFFF7F6F3),
    superficie = Color(0xFFFFFFFF),
    superficie2 = Color(0xFFEFEDE8),
    linea = Color(0xFFE2DFD8),
    texto = Color(0xFF1B1A18),
    tenue = Color(0xFF6F6B64),
    acento = Color(0xFF1B1A18),
    sobreAcento = Color(0xFFFFFFFF),
    acentoSuave = Color(0x141B1A18),
    ok = Color(0xFF1F8A4C),
    error = Color(0xFFE5484D),
    sumaTexto = Color(0xFF1F8A4C), sumaFondo = Color(0x1A1F8A4C),
    restaTexto = Color(0xFFCC3340), espera = Color(0xFFE8A317), esperaTexto = Color(0xFF8A5A00),
    velo = Color(0x66000000),
    claude = Marca(marcaClaude, Color(0xFFF6DDD3), Color(0xFFE89A7E)),
    codex = Marca(marcaCodex, Color(0xFFD6E3FB), Color(0xFF6C9AF2)),
    antigravity = Marca(marcaAntigravity, Color(0xFFD2ECDD), Color(0xFF5CC08A)),
)

/**
 * Its velo has a higher alpha (0x99 against 0x66), so the overlay covers more in dark mode.
 */
val ColoresOscuros = Colores(
    oscuro = true,
    fondo = Color(0xFF111110),
    superficie = Color(0xFF1A1A19),
    superficie2 = Color(0xFF252523),
    linea = Color(0xFF302F2C),
    texto = Color(0xFFEDECE9),
    tenue = Color(0xFF9A968F),
    acento = Color(0xFFEDECE9),
    sobreAcento = Color(0xFF111110),
    acentoSuave = Color(0x1FEDECE9),
    ok = Color(0xFF3DBE72),
    error = Color(0xFFFF6369),
    sumaTexto = Color(0xFF3DBE72), sumaFondo = Color(0x263DBE72),
    restaTexto = Color(0xFFFF6369), espera = Color(0xFFF5B83D), esperaTexto = Color(0xFFF5C86A),
    velo = Color(0x99000000),
    claude = Marca(marcaClaude, Color(0xFF4A2C22), Color(0xFFE89A7E)),
    codex = Marca(marcaCodex, Color(0xFF1C2C4D), Color(0xFF6C9AF2)),
    antigravity = Marca(marcaAntigravity, Color(0xFF173826), Color(0xFF5CC08A)),
)

/** Paleta de [tema]: "claro", "oscuro" o, con cualquier otro valor, la del sistema. */
@Composable
fun TemaCoder(tema: String, contenido: @Composable () -> Unit) {
    // Any value other than the two literals, including an empty string, follows the system
    // setting.
    val oscuro = when (tema) {
        "claro" -> false
        "oscuro" -> true
        else -> isSystemInDarkTheme()
    }
    val colores = if (oscuro) ColoresOscuros else ColoresClaros
    // LocalColores is a static local, so switching palettes recomposes the whole content rather
    // than only the readers.
    CompositionLocalProvider(LocalColores provides colores, LocalContentColor provides colores.texto) {
        ProvideTextStyle(TextStyle(fontFamily = FuenteTexto), contenido)
    }
}
