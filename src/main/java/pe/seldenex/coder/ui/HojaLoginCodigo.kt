/*
 * Shows the login code large in a rounded box, with a copy link and a hint beneath it.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.platform.Plataforma

/** Código de inicio de sesión en pantalla, con opción de copiarlo. */
@Composable
internal fun HojaLoginCodigo(codigoWeb: String?, colores: Colores) {
    // While codigoWeb is null an ellipsis shows instead, so the box keeps its place until the code
    // arrives.
    Text(
        codigoWeb ?: "…",
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp)).background(colores.superficie2).padding(16.dp),
        color = colores.texto, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        fontFamily = FuenteCodigo,
    )
    // The copy link appears only once a code exists, and the null check smart-casts codigoWeb to
    // String inside the lambda.
    if (codigoWeb != null) Enlace("Copiar código", alTocar = { Plataforma.copiar(codigoWeb) })
    Text("Coder detecta solo cuando terminas.", color = colores.tenue, fontSize = 13.sp)
}
