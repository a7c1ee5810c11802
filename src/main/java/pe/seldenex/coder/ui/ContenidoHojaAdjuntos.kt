/*
 * Draws one 78 dp rounded tile for an item of a lazy list of recent entries, showing its thumbnail
 * and toggling it in or out of the shared selection list on tap. Because elegidos is a snapshot
 * state list read during composition, each add or remove recomposes the tile, which then draws the
 * border and check badge.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import pe.seldenex.coder.platform.Reciente

internal class ContenidoHojaAdjuntos(
    private val recientes: List<Reciente>,
    private val elegidos: SnapshotStateList<Reciente>,
    private val colores: Colores,
) {
    @Composable
    fun LazyItemScope.Contenido(indice: Int) {
        // indice must lie within recientes; an index outside it throws.
        val r = recientes[indice]
        // Membership uses Reciente equality, so an equal but distinct instance counts as selected.
        val seleccionado = r in elegidos
        Box(
            modifier = Modifier
                .size(78.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colores.superficie2)
                .then(
                    if (seleccionado) Modifier.border(2.5.dp, colores.texto, RoundedCornerShape(14.dp))
                    else Modifier,
                )
                .clickable {
                    // The toggle uses the value seen at the last composition; the add only runs
                    // when the item was absent, so a tap never inserts a duplicate.
                    if (seleccionado) elegidos.remove(r) else elegidos.add(r)
                },
        ) {
            // With no thumbnail the tile shows only the superficie2 background, plus the badge
            // when selected.
            r.miniatura?.let { img ->
                Image(
                    bitmap = img,
                    contentDescription = r.nombre,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Declared after the image so the badge is drawn on top, inset 6 dp from the top-end
            // corner.
            if (seleccionado) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(colores.texto),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative, so it has no description; the fondo tint contrasts
                    // with the texto circle.
                    Icon(Icons.Default.Check, null, Modifier.size(12.dp), tint = colores.fondo)
                }
            }
        }
    }
}
