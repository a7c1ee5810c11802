package pe.seldenex.coder.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import pe.seldenex.coder.shared.R

/** Android: las fuentes Inter y JetBrains Mono vienen de recursos. */
val FuenteTexto = variable(R.font.inter, listOf(400, 500, 600, 700, 800))
/**
 * Each listed weight gets its own Font with wght fixed to it; 600 is not listed here, so code at
 * 600 falls back to another weight.
 */
val FuenteCodigo = variable(R.font.jetbrains_mono, listOf(400, 500, 700))

// FontFamily con una entrada por peso; cada una fija el eje wght de la fuente variable.
private fun variable(res: Int, pesos: List<Int>): FontFamily = FontFamily(
    pesos.map { w ->
        Font(resId = res, weight = FontWeight(w), variationSettings = FontVariation.Settings(FontVariation.weight(w)))
    },
)
