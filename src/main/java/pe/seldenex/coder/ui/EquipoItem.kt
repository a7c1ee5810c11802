/*
 * Renders the Equipo section as two tappable rows. Each tap only sets a caller-owned MutableState
 * flag to true, and this class never resets either flag.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.TeamInfo

class EquipoItem(
    private val eq: TeamInfo,
    private val verEquipo: MutableState<Boolean>,
    private val verHarness: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // ── Equipo ──
        Seccion(titulo = "Equipo") {
            // The count is the plain sum of both list sizes, with no merging. For example, 2
            // admins and 3 allowed show "5 · …".
            FilaEstado(
                "Personas con acceso",
                "${eq.admins.size + eq.allowed.size} · cada una con su Omnia ID y sus cuentas",
                sub = true,
            ) { verEquipo.value = true }
            Separador()
            FilaEstado(
                "Reglas comunes de las IAs",
                "Las siguen Claude, Codex y Antigravity en todos los chats",
                sub = true,
            ) { verHarness.value = true }
        }
    }
}
