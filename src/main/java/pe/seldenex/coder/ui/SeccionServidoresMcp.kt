/*
 * Shows a settings section of MCP servers: a fixed built-in row, then one row per server in the
 * observable list. Each row's toggle and delete call the API inside estado.lanzar and then edit
 * the list, which recomposes the rows.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.McpServer

@Composable
fun LazyItemScope.SeccionServidoresMcp(
    agregarMcp: MutableState<Boolean>,
    mcp: SnapshotStateList<McpServer>,
    estado: AppState,
) {
    Seccion(
        "Servidores MCP",
        "Se declaran una vez y llegan a los tres CLI desde el próximo mensaje.",
        acciones = { AgregarMcpBoton(agregarMcp)() },
    ) {
        // This built-in row passes null for the state and toggle handler and gives no borrar
        // handler.
        FilaMcp(
            nombre = "coder",
            detalle = "Integrado · estado, memoria, bitácora y aprobaciones",
            activo = null,
            activar = null,
        )

        mcp.forEachIndexed { _, server ->
            Separador()
            FilaMcp(
                nombre = server.name,
                detalle = "${if (server.type == "http") "URL" else "Comando"} · ${server.alcance()}",
                activo = server.enabled,
                activar = { activo ->
                    estado.lanzar {
                        val actualizado = estado.api.activarMcp(server.id, activo)
                        // Searches by id, not by loop index, because the list may change while the
                        // request runs; a server removed meanwhile gives -1 and is skipped.
                        val posicion = mcp.indexOfFirst { it.id == server.id }
                        if (posicion >= 0) mcp[posicion] = actualizado
                    }
                },
                borrar = {
                    estado.lanzar {
                        estado.api.borrarMcp(server.id)
                        // Runs only after borrarMcp returns, so if that call throws, the row stays
                        // in the list.
                        mcp.removeAll { it.id == server.id }
                    }
                },
            )
        }
    }
}

/** Dónde llega el servidor: a todos los proyectos o solo a uno. */
private fun McpServer.alcance(): String = if (scope == "global") "global" else "solo un proyecto"
