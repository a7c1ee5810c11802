/*
 * Draws the connected-accounts usage card in settings. The account list is copied and sorted, then
 * drawn as rows split by separators, or replaced by an invitation to connect when it is empty. A
 * note about the five-hour bar follows the card. Tapping a row writes the account id into one of
 * two caller-owned states, and accounts that are not ready also start a login through
 * iniciarLogin.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.UsageItem

/**
 * cuentaAbierta and loginAbierto belong to the caller; this class only sets them to an account id
 * and never clears them.
 */
internal class AjustesUsoContent(
    private val colores: Colores,
    private val uso: SnapshotStateList<UsageItem>,
    private val estado: AppState,
    private val cuentaAbierta: MutableState<String?>,
    private val loginAbierto: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Tarjeta(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // Sorting by platform, then label, keeps the row order the same whatever order the
                // list holds; this copy is rebuilt on each recomposition.
                val cuentas = uso.sortedWith(PorEtiqueta(PorPlataforma()))
                // No else branch is needed: with an empty list the loop below draws nothing, so
                // only the placeholder texts appear.
                if (cuentas.isEmpty()) {
                    Column(
                        modifier =
                            Modifier.padding(
                                horizontal = 0.dp,
                                vertical = 14.dp,
                            ),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = "Sin cuentas todav\u00eda",
                            color = colores.texto,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = "Conecta tus Claude Max, Google Ultra o ChatGPT para que los chats usen tu cuota.",
                            color = colores.tenue,
                            fontSize = 13.sp,
                        )
                    }
                }
                cuentas.forEachIndexed { i: Int, item: UsageItem ->
                    if (i > 0) {
                        Separador()
                    }
                    FilaCuenta(
                        item =
                            item,
                        onClick = {
                            // Ready accounts open their details; the rest start a login
                            if (item.status == "ready") {
                                cuentaAbierta.value = item.id
                            } else {
                                loginAbierto.value = item.id
                                iniciarLogin(estado, item.id)
                            }
                        },
                    )
                }
            }
        }
        // The footer sits outside the card and is drawn even when there are no accounts.
        Text(
            text =
                "Barra: uso de las últimas 5 horas registrado por Coder. " +
                    "Las CLI no publican el % exacto de la suscripción.",
            modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            color = colores.tenue,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/** Abre el seguimiento del login de la cuenta y le pide al host que lo empiece de nuevo. */
internal fun iniciarLogin(estado: AppState, cuentaId: String) {
    // Both calls use the same cuentaId, and empezarLogin is called before the API request is
    // handed to lanzar.
    estado.empezarLogin(cuentaId)
    estado.lanzar { estado.api.reiniciarLogin(cuentaId) }
}
