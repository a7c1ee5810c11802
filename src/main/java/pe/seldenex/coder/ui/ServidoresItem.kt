/*
 * Lists each NodeInfo as a row, with a divider between rows. When a row reports a new active flag,
 * the API activates or deactivates that node and the node list is reloaded into the caller's
 * MutableState.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.NodeInfo

class ServidoresItem(
    private val lista: List<NodeInfo>,
    private val estado: AppState,
    private val nodos: MutableState<List<NodeInfo>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // ── Servidores ──
        Seccion(
            titulo = "Servidores",
            ayuda = "Los chats nuevos van al servidor extra con más cupo; el principal solo se usa si ninguno está disponible.",
        ) {
            // The divider goes before every row except the first, so n rows get n-1 dividers.
            lista.forEachIndexed { i, n ->
                if (i > 0) Separador()
                // The reload runs after activarNodo in the same lanzar block, so nodos holds the
                // state that follows the change. lista is the constructor value.
                FilaNodo(n) { activo ->
                    estado.lanzar { estado.api.activarNodo(n.id, activo); nodos.value = estado.api.nodos().nodes }
                }
            }
        }
    }
}
