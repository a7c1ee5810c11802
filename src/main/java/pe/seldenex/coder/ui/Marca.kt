package pe.seldenex.coder.ui

import androidx.compose.ui.graphics.Color

/** Trío de colores: el base, su versión suave y su brillo. */
data class Marca(val color: Color, val suave: Color, val brillo: Color)
