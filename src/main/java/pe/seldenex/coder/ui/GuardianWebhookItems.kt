/*
 * Renders one row per webhook from an observed list, taking the project name and notices from the
 * shared AppState and measuring last use against the fixed ahora timestamp. Copy and delete
 * actions also go through AppState, and delete receives the same list.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.WebhookInfo
import pe.seldenex.coder.data.haceCuanto
import pe.seldenex.coder.platform.Plataforma

/** Los renglones de la lista de webhooks, con copiar URL y borrar en cada uno. Si aún no hay webhooks,
 *  muestra el mensaje vacío. */
class GuardianWebhookItems(
    private val webhooks: SnapshotStateList<WebhookInfo>,
    private val colores: Colores,
    private val estado: AppState,
    private val ahora: Long,
) {
    @Composable
    fun Content() {
        // There is no else branch, but with an empty list the loop below draws nothing, so only
        // this message appears.
        if (webhooks.isEmpty()) Text(
            "Aún no hay webhooks.",
            color = colores.tenue, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )
        // Separators are drawn only before rows after the first, so three webhooks get two
        // separators.
        webhooks.forEachIndexed { i, w ->
            if (i > 0) Separador()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives this column whatever width the two links leave, which is why the
                // URL below must ellipsize.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(w.nombre.ifBlank { "Webhook" }, color = colores.texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // A webhook whose projectId matches no loaded project gets this fallback
                    // label.
                    val proyecto = estado.proyectos.firstOrNull { it.id == w.projectId }?.name
                        ?: "Proyecto según el reporte"
                    // The relative time is computed from ahora as given to this instance, not the
                    // current clock.
                    val ultimoUso = w.ultimoUso?.let { "último ${haceCuanto(it, ahora)}" } ?: "sin uso"
                    Text("$proyecto · $ultimoUso", color = colores.tenue, fontSize = 12.sp)
                    Text(
                        w.url, color = colores.tenue, fontSize = 11.sp, fontFamily = FuenteCodigo,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Enlace("Copiar URL", alTocar = { Plataforma.copiar(w.url); estado.avisar("URL copiada") })
                Spacer(Modifier.width(12.dp))
                // Deletion runs asynchronously through estado.lanzar, and passing the shared list
                // lets borrarWebhook update what this content shows.
                Enlace("Borrar", color = colores.error, alTocar = { estado.lanzar { borrarWebhook(estado, w, webhooks) } })
            }
        }
    }
}
