package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rich text renderer: splits the text on code fences; odd parts are code blocks,
// the rest is plain text with bold markup.
@Composable fun TextoRico(texto: String, modifier: Modifier = Modifier) {
    val c = LocalColores.current
    // Even indices are prose and odd ones are fence contents. "a```b```c" gives three parts with
    // "b" as code, and an unclosed fence makes the remaining text code.
    val partes = texto.split("```")
    SelectionContainer {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            partes.forEachIndexed { i, parte ->
                if (i % 2 == 1) {
                    // Bloque de código con fondo y fuente mono; la primera línea (lenguaje) se omite
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(c.superficie2)
                        .horizontalScroll(rememberScrollState())
                        .padding(12.dp)) {
                        // With no newline, the whole part is shown. trimEnd drops the newline
                        // before the closing fence.
                        Text(
                            parte.substringAfter('\n', parte).trimEnd(),
                            color = c.texto, fontSize = 13.sp,
                            fontFamily = FuenteCodigo, lineHeight = 19.sp
                        )
                    }
                } else if (parte.isNotBlank()) {
                    // Trims only newlines, so leading spaces stay. Blank parts, such as the empty
                    // one before a leading fence, are skipped.
                    Text(negritas(parte.trim('\n'), c.superficie2),
                        color = c.texto, fontSize = 15.sp, lineHeight = 23.sp)
                }
            }
        }
    }
}
