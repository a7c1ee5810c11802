/*
 * Shared image cache: bitmaps in a snapshot map that Compose observes, plus a plain, unobserved
 * set of failed keys.
 */
package pe.seldenex.coder.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

object CacheImagenes {
    val mapa: SnapshotStateMap<String, ImageBitmap> = mutableStateMapOf<String, ImageBitmap>()
    val fallidas = mutableSetOf<String>()
}
