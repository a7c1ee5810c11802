package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Campo de texto con estilo de la app (placeholder + esquinas redondeadas). */
@Composable
fun CampoTexto(
    valor: String,
    cambio: (String) -> Unit,
    marcador: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    codigo: Boolean = false,
    maxLines: Int = 1,
    tipoTeclado: KeyboardType = KeyboardType.Text
) {
    val c = LocalColores.current
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(c.superficie2)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The placeholder is drawn in the same Box underneath the field and is shown only while
        // valor is empty, so it disappears on the first typed character.
        if (valor.isEmpty()) {
            Text(marcador, color = c.tenue, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // password overrides tipoTeclado and masks the text. singleLine is only true when maxLines
        // is 1, so any larger value lets the field wrap and grow past the 50.dp minimum.
        BasicTextField(
            value = valor,
            onValueChange = cambio,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = c.texto, fontSize = 15.sp, fontFamily = if (codigo) fuenteCodigo else fuenteTexto),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else tipoTeclado,
                autoCorrectEnabled = false
            ),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = maxLines == 1,
            maxLines = maxLines,
            cursorBrush = SolidColor(c.texto)
        )
    }
}

/** Botón principal redondeado (texto en una sola línea). */
@Composable
fun BotonPrincipal(
    texto: String,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    colorFondo: Color? = null,
    colorTexto: Color? = null,
    alTocar: () -> Unit
) {
    val c = LocalColores.current
    // When disabled, any colorFondo and colorTexto passed in are ignored and the muted theme
    // colors are used. When enabled with no overrides, the theme's text and background colors
    // swap, giving an inverted button.
    val fondo = if (habilitado) (colorFondo ?: c.texto) else c.superficie2
    val colr = if (habilitado) (colorTexto ?: c.fondo) else c.tenue
    Box(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(fondo)
            .clickable(enabled = habilitado, onClick = alTocar),
        contentAlignment = Alignment.Center
    ) {
        // Long labels are cut off at one line without an ellipsis.
        Text(texto, color = colr, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
