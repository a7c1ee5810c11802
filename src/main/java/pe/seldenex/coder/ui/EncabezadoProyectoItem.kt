/*
 * Renders a project's group header as a lazy-list item with a folder icon, the project name and
 * its chat count, and opens the project screen on click.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Pantalla
import pe.seldenex.coder.data.Project

internal class EncabezadoProyectoItem(
    private val proyecto: Project,
    private val suyos: List<ChatView>,
    private val estado: AppState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        EncabezadoGrupo(
            Icons.Default.Folder,
            proyecto.name,
            suyos.size.let { if (it != 1) "$it chats" else "1 chat" },
            true,
            remember(estado, proyecto) { { estado.ir(Pantalla.Proyecto(proyecto.id)) } },
        )
    }
}
