package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.seldenex.coder.data.AppState

/**
 * All Guardián content comes from SeccionesGuardian; this only places it in the list.
 */
class GuardianItem(private val estado: AppState) {
    @Composable
    fun LazyItemScope.Content() {
        // ── Guardián ──
        SeccionesGuardian(estado)
    }
}
