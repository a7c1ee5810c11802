/*
 * Shows a dimmed 14sp hint asking the user to describe a task, naming the chat's provider and the
 * account it will use.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.ChatView
import pe.seldenex.coder.data.Plataformas

@Composable
internal fun LazyItemScope.ChatAccountHint(chat: ChatView, colores: Colores) {
    val proveedor = Plataformas.nombre(chat.cli)
    // A chat without an account gives an empty label instead of null text.
    val cuenta = chat.account?.label ?: ""
    Text(
        "Escribe qué quieres hacer. $proveedor trabajará en su contenedor con tu cuenta $cuenta.",
        color = colores.tenue,
        fontSize = 14.sp,
    )
}
