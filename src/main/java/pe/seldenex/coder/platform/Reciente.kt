package pe.seldenex.coder.platform

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Una imagen reciente y su miniatura ya armada. [uri] es el `content://` de
 * la imagen.
 */
class Reciente(val uri: String, val nombre: String, val mime: String, val miniatura: ImageBitmap?)
