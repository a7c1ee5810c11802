/*
 * Decides whether a file is an image and shows images in four forms: remote attachment thumbnails,
 * previews of locally picked files, a full-screen viewer, and a dialog for drawing red strokes
 * over a picture. Remote thumbnails read CacheImagenes first. They download and decode through
 * estado.api and Plataforma only when the id is neither cached nor recorded as failed. The marking
 * dialog keeps finished strokes and the stroke in progress as Compose state, and draws both on a
 * Canvas laid over the image. On confirm it turns the points into fractions of the drawn area so
 * that Plataforma.marcarImagen can paint them onto the original bytes.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.PickedFile
import pe.seldenex.coder.platform.Plataforma

/**
 * Returns true when the MIME type starts with "image/". Otherwise it falls back to the extension,
 * compared in lowercase. For example, a null MIME with "Foto.JPG" gives "jpg" and so true. A name
 * without a dot gives the default "" and so false, as does a null MIME with the default empty
 * name.
 */
internal fun esImagen(mime: String?, nombre: String = ""): Boolean =
    mime?.startsWith("image/") == true ||
        nombre.substringAfterLast('.', "").lowercase() in setOf("png", "jpg", "jpeg", "webp", "gif")

/** Miniatura de un adjunto remoto (se descarga una vez y queda en caché). */
@Composable
internal fun ImagenAdjunto(estado: AppState, id: String, onClick: (() -> Unit)? = null) {
    val c = LocalColores.current
    // This value is captured by the effect below, so an id already in the map never triggers a
    // download.
    val img = CacheImagenes.mapa[id]
    LaunchedEffect(id) {
        // A failed download or decode is recorded, so that id is not fetched again every time the
        // thumbnail is composed. runCatching turns a network error into null, which counts as a
        // failure; a download cancelled because the thumbnail left the screen is not recorded.
        if (img == null && id !in CacheImagenes.fallidas) {
            val bytes = runCatching { estado.api.adjunto(id) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            // Both a null download and a failed decode (a null bitmap) end in fallidas, so the
            // placeholder stays for that id from then on.
            val bmp = bytes?.let { Plataforma.decodificarImagen(it, 1280) }
            if (bmp != null) CacheImagenes.mapa[id] = bmp else CacheImagenes.fallidas.add(id)
        }
    }
    val forma = RoundedCornerShape(16.dp)
    if (img != null) {
        // The aspect ratio is clamped to 0.6..1.8 and the width is capped at 240dp, with Crop
        // filling the frame. For example, a 1000x4000 image (ratio 0.25) is framed at 0.6 and
        // cropped. The click modifier is added only when onClick is given.
        Image(
            bitmap = img,
            contentDescription = "Imagen adjunta",
            modifier = Modifier
                .widthIn(max = 240.dp)
                .aspectRatio((img.width.toFloat() / img.height).coerceIn(0.6f, 1.8f))
                .clip(forma)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
            contentScale = ContentScale.Crop
        )
    } else {
        // This fixed 200x130dp placeholder shows while the bitmap is missing, whether it is still
        // loading or has failed.
        Box(
            modifier = Modifier.size(200.dp, 130.dp).clip(forma).background(c.superficie2),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Default.Image, null, tint = c.tenue) }
    }
}

/** Miniatura de un archivo elegido localmente. Si no es imagen muestra su extensión. */
@Composable
internal fun MiniaturaLocal(f: PickedFile, tam: Dp) {
    val c = LocalColores.current
    // The decode runs once for each PickedFile instance. Files that esImagen rejects are never
    // decoded and fall through to the extension label.
    val img = remember(f) { if (esImagen(f.mime, f.name)) Plataforma.decodificarImagen(f.bytes, 320) else null }
    if (img != null) {
        Image(
            bitmap = img, contentDescription = f.name,
            modifier = Modifier.size(tam).clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(
            modifier = Modifier.size(tam).clip(RoundedCornerShape(10.dp)).background(c.superficie2),
            contentAlignment = Alignment.Center
        ) {
            // The label is the extension, cut to four characters and uppercased. For example,
            // "informe.pdf" gives "PDF" and "copia.tar.gz" gives "GZ". A name without a dot uses
            // the default and shows "ARCH".
            Text(
                f.name.substringAfterLast('.', "archivo").take(4).uppercase(),
                color = c.tenue, fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}

/** Imagen a pantalla completa; un toque la cierra. */
@Composable
internal fun VisorImagen(img: ImageBitmap, cerrar: () -> Unit) {
    // usePlatformDefaultWidth = false lets the black box cover the whole screen. Fit with
    // fillMaxWidth keeps the entire image visible.
    Dialog(onDismissRequest = cerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).clickable(onClick = cerrar),
            contentAlignment = Alignment.Center
        ) {
            Image(
                bitmap = img, contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Marcador de capturas: muestra la imagen y permite dibujar trazos rojos con el dedo.
 * Al confirmar entrega una PNG con lo dibujado encima; si no se pudo generar, entrega el original.
 */
@Composable
internal fun PantallaMarcar(original: PickedFile, cerrar: () -> Unit, listo: (PickedFile) -> Unit) {
    val c = LocalColores.current
    // A null result means the bytes could not be decoded. The dialog then shows a message and the
    // confirm button is disabled.
    val img = remember(original) { Plataforma.decodificarImagen(original.bytes, 1600) }
    // Cada trazo es la lista de puntos (coordenadas absolutas, px de la imagen en pantalla).
    val trazos = remember { mutableStateListOf<List<Offset>>() }
    // The stroke being dragged is kept apart from trazos. A cancelled drag therefore discards only
    // it, and undo removes only completed strokes.
    var actual by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // This holds the pixel size of the box shared by the image and the Canvas. It stays Size.Zero
    // until the box has been measured, and confirm relies on that to skip the conversion.
    var area by remember { mutableStateOf(Size.Zero) }
    val rojo = Color(0xFFE5484D)
    Dialog(onDismissRequest = cerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(c.fondo)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                BotonCerrar(cerrar)
                Text(
                    "Marcar captura", color = c.texto, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
                )
                // Undo is enabled only while trazos is non-empty, so removeAt(lastIndex) is never
                // called with -1. The icon is dimmed in the same case.
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape)
                        .background(c.superficie2).clickable(enabled = trazos.isNotEmpty()) { trazos.removeAt(trazos.lastIndex) },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.AutoMirrored.Filled.Undo, "Deshacer", Modifier.size(18.dp), tint = if (trazos.isEmpty()) c.tenue else c.texto) }
            }
            Text(
                "Dibuja con el dedo sobre lo que quieres señalar.",
                color = c.tenue, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp)
            )
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                if (img == null) {
                    Text("No se pudo abrir la imagen", color = c.tenue)
                } else {
                    // Imagen + capa de dibujo ENCIMA de la misma caja ⇒ las coordenadas absolutas
                    // calzan con el pixel que se ve (el Image es el hijo de abajo, el Canvas, arriba).
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .aspectRatio(img.width.toFloat() / img.height)
                            .onSizeChanged { area = Size(it.width.toFloat(), it.height.toFloat()) }
                    ) {
                        Image(
                            bitmap = img, contentDescription = null,
                            modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.FillBounds
                        )
                        // The Canvas fills the same box as the image, so drag positions are
                        // already in the image's on-screen pixels. pointerInput(Unit) installs the
                        // detector once, and its handlers read and write the delegated state, so
                        // they always see current values.
                        Canvas(
                            modifier = Modifier.fillMaxSize()
                                .pointerInput(Unit) {
                                    detectDragGestures(
                                        onDragStart = { actual = listOf(it) },
                                        onDragEnd = {
                                            if (actual.isNotEmpty()) trazos.add(actual)
                                            actual = emptyList()
                                        },
                                        onDragCancel = { actual = emptyList() },
                                        onDrag = { ch, _ -> actual = actual + ch.position }
                                    )
                                }
                        ) {
                            // The stroke width is 0.8% of the longer side. For example, an 800x400
                            // box gives 6.4px. The same 0.008f factor is passed to marcarImagen on
                            // confirm.
                            val grosor = (maxOf(size.width, size.height) * 0.008f)
                            // Completed strokes are drawn together with the one in progress. When
                            // no drag is active, actual is empty and is skipped.
                            for (trazo in trazos + listOf(actual)) {
                                if (trazo.isEmpty()) continue
                                // Consecutive points are joined by straight segments. Round caps
                                // and joins smooth the corners between them.
                                val ruta = Path().apply {
                                    moveTo(trazo[0].x, trazo[0].y)
                                    for (p in trazo.drop(1)) lineTo(p.x, p.y)
                                }
                                drawPath(
                                    ruta, rojo,
                                    style = Stroke(width = grosor, cap = StrokeCap.Round, join = StrokeJoin.Round)
                                )
                            }
                        }
                    }
                }
            }
            Box(modifier = Modifier.padding(16.dp)) {
                // Each point is divided by the measured area and clamped, so strokes dragged past
                // the edges stay on the border. For example, in an 800x400 area, (200, 500)
                // becomes (0.25, 1.0). A stroke still being dragged is not included. When the area
                // is unmeasured or marcarImagen returns null, the original file is returned
                // unchanged. A successful result is renamed, so "captura.png" becomes
                // "captura-marcada.png".
                BotonPrincipal(
                    "Usar captura marcada", alTocar = {
                        val an = area.width; val al = area.height
                        val rel = trazos.map { trazo -> trazo.map { (it.x / an).coerceIn(0f, 1f) to (it.y / al).coerceIn(0f, 1f) } }
                        val bytes = if (an > 0 && al > 0) {
                            // This works on the original bytes, not on the decoded bitmap. It
                            // passes the fractional points, the red color as an ARGB int, and the
                            // same width factor used on screen.
                            Plataforma.marcarImagen(original.bytes, rel, rojo.toArgb(), 0.008f)
                        } else null
                        val nombreBase = original.name.substringBeforeLast('.')
                        listo(
                            if (bytes != null) PickedFile(
                                name = "$nombreBase-marcada.png", mime = "image/png", bytes = bytes
                            ) else original
                        )
                    },
                    habilitado = img != null
                )
            }
        }
    }
}
