package pe.seldenex.coder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Ev

@Composable fun Mensaje(st: AppState, ev: Ev, s: String) {
  val c = localColores.current
  val a = c.marca(s)
  var modalImagen by remember { mutableStateOf<ImageBitmap?>(null) }
  if (ev.kind == "user") {
    // Mensaje del usuario (derecha). Las imágenes adjuntas se muestran FUERA de la burbuja.
    // Tocar una imagen la abre en el visor.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.End) {
      for (ar in ev.attachments) {
        // An image with a blank id is shown as a file chip instead of a thumbnail.
        if (esImagen(ar.mime, ar.name) && ar.id.isNotBlank()) {
          Box(Modifier.padding(bottom = 4.dp)) {
            // The bitmap is looked up in CacheImagenes at tap time, so if this id is not cached
            // yet, modalImagen stays null and the viewer does not open.
            ImagenAdjunto(st, ar.id, { modalImagen = CacheImagenes.mapa[ar.id] })
          }
        } else {
          // Archivo no imagen: chip con ícono + nombre en una sola línea (ellipsize).
          Row(Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(14.dp))
              .background(c.superficie2).padding(horizontal = 10.dp, vertical = 8.dp),
              horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AttachFile, null, Modifier.size(16.dp), tint = c.tenue)
            Spacer(Modifier.width(6.dp))
            Text(ar.name, color = c.texto, fontSize = 13.sp, maxLines = 1,
              overflow = TextOverflow.Ellipsis)
          }
        }
      }
      // Null or blank text draws no bubble, so a message with only attachments shows just the
      // thumbnails and chips.
      ev.text?.takeIf { it.isNotBlank() }?.let { txt ->
        Box(Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 6.dp, bottomStart = 20.dp))
            .background(a.suave).padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart) {
          Text(txt, color = c.texto, fontSize = 15.sp, lineHeight = 21.sp)
        }
      }
      // The queued label shows even when the message has no text bubble.
      if (ev.queued) Text("en cola", color = c.tenue, fontSize = 11.sp)
    }
    // The viewer is drawn only for user messages; closing it sets modalImagen back to null.
    modalImagen?.let { bmp -> VisorImagen(bmp, { modalImagen = null }) }
  } else {
    // Non-user events render as rich text, with null text shown as an empty string.
    TextoRico(ev.text ?: "", Modifier.fillMaxWidth())
  }
}
