/*
 * Renders the "OMNIA" section as two status rows, one for the MCP connection and one for Git, both
 * derived from the nullable omnia state. Tapping a row stores "mcp" or "git" in dialogoOmnia.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import pe.seldenex.coder.data.OmniaInfo

internal class OmniaSeccion(
    private val omnia: MutableState<OmniaInfo?>,
    private val dialogoOmnia: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Seccion(
            "OMNIA",
            "Cada persona pone sus tokens; se guardan cifrados y solo llegan a sus contenedores.",
        ) {
            FilaEstado(
                titulo = "MCP de OMNIA",
                detalle = when {
                    // mcpPropio is checked before mcp, so a personal token's text wins. ok still
                    // follows only mcp, and a null omnia falls through to the unconnected text.
                    omnia.value?.mcpPropio == true -> "Tu token · llega a Claude, Codex y Antigravity"
                    omnia.value?.mcp == true -> "Instancia de Coder · obligatorio en todos los chats"
                    else -> "Sin conectar · los chats no arrancan sin él"
                },
                ok = omnia.value?.mcp == true,
            ) { dialogoOmnia.value = "mcp" }
            Separador()
            FilaEstado(
                titulo = "OMNIA Git",
                detalle = if (omnia.value?.git == true) {
                    "Conectado como ${omnia.value?.gitUser ?: "?"} · clona y empuja repos"
                } else {
                    "Sin conectar"
                },
                ok = omnia.value?.git == true,
            ) { dialogoOmnia.value = "git" }
        }
    }
}
