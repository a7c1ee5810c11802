package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.MigracionCreada
import pe.seldenex.coder.data.MigracionInfo
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.data.Project
import pe.seldenex.coder.data.haceCuanto

/** UNA entrada del historial de migraciones en el sheet HojaMigrar: estado +
 *  tiempo relativo, el conocimiento que se le pidió migrar, el commit y el
 *  resumen, y acciones (ver chat / revocar). */
@Composable
internal fun EntradaMigracion(
    info: MigracionInfo,
    colores: Colores,
    ahora: Long,
    app: AppState,
    proyecto: Project,
    cerrar: () -> Unit,
    creada: MutableState<MigracionCreada?>,
    lista: MutableState<List<MigracionInfo>>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            // Unknown states fall through and are shown as the raw string, so a new server state
            // still gets a label.
            val etiqueta = when (info.estado) {
                "abierta" -> "Abierta"
                "cerrada" -> "Completada"
                "revocada" -> "Revocada"
                "vencida" -> "Vencida"
                else -> info.estado
            }
            // Only "cerrada" is tinted with colores.ok. The weight lets the label take the free
            // width, which pushes the relative time to the right edge.
            Text(
                etiqueta, color = if (info.estado == "cerrada") colores.ok else colores.texto,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            Text(haceCuanto(info.createdAt, ahora), color = colores.tenue, fontSize = 12.sp)
        }
        // Qué conocimiento se le pidió migrar.
        val conocimiento = if (info.secciones.isEmpty()) "Sin conocimiento aún"
            else "Conocimiento: " + info.secciones.joinToString(", ")
        Text(conocimiento, color = colores.tenue, fontSize = 12.sp, lineHeight = 17.sp)
        // Only the first 10 characters are shown; a 40-character hash becomes its 10-character
        // prefix.
        if (info.commit != null) Text("Commit ${info.commit.take(10)}", color = colores.tenue, fontSize = 12.sp, fontFamily = FuenteCodigo)
        if (info.resumen != null) Text(info.resumen, color = colores.texto, fontSize = 13.sp, lineHeight = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // cerrar() runs before navigating, so the sheet is dismissed and not left over the
            // chat screen.
            if (info.chatId != null) Enlace("Ver chat") { cerrar(); app.ir(Pantalla.Chat(info.chatId)) }
            // Revoking is offered only for "abierta" entries.
            if (info.estado == "abierta") Enlace("Revocar", color = colores.error) {
                app.lanzar {
                    runCatching {
                        // Revokes, clears the shown access if it is this one and refetches the
                        // list so this entry shows its new state. Any exception replaces the
                        // success notice through onFailure.
                        migrarRevocarMigracion(app, info, creada, proyecto, lista)
                        app.avisar("Migración revocada.")
                    }.onFailure { app.avisar("No se pudo revocar la migración: ${it.message}") }
                }
            }
        }
    }
}
