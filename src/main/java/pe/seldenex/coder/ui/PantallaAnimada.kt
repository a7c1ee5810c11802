/*
 * Chooses the screen composable for a Pantalla destination and passes it the shared AppState.
 * Destinations with arguments also pass their own fields, such as an id, or a chat id and a path.
 * The when picks exactly one screen per destination type, so the AnimatedContent caller only needs
 * to supply the current Pantalla.
 */
package pe.seldenex.coder.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Pantalla

@Composable
fun PantallaAnimada(scope: AnimatedContentScope, pantalla: Pantalla, estado: AppState) {
    // Only Chat, Proyecto, Archivos and Reporte pass extra values; Archivos passes two, chatId and
    // ruta.
    when (pantalla) {
        is Pantalla.Inicio -> PantallaInicio(estado)
        is Pantalla.Chat -> PantallaChat(estado, pantalla.id)
        is Pantalla.Proyecto -> PantallaProyecto(estado, pantalla.id)
        is Pantalla.Ajustes -> PantallaAjustes(estado)
        is Pantalla.Archivos -> PantallaArchivos(estado, pantalla.chatId, pantalla.ruta)
        is Pantalla.Reportes -> PantallaReportes(estado)
        is Pantalla.Reporte -> PantallaReporte(estado, pantalla.id)
        is Pantalla.Tareas -> PantallaTareas(estado)
        is Pantalla.Portero -> PantallaPortero(estado)
    }
}
