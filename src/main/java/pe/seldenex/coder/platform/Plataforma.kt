/*
 * Wraps Android services in one object so the shared UI code can do these jobs: read and write
 * string preferences, keep session secrets in a separate private preferences file, ask for a
 * fingerprint or device PIN, vibrate, copy text, open links, list and thumbnail recent images,
 * draw marks on an image, and download and install an update. The context is read through
 * PuenteAndroid.app each time it is needed. Work that needs an activity, such as the prompt,
 * dictation, pickers or permissions, goes through hooks on PuenteAndroid that can be null. When a
 * hook is missing, the call answers false, null or an empty list. Suspending methods switch to
 * Main or IO themselves, so callers can use any dispatcher. An install finishes later:
 * instalarVersion hands the APK to the system, and ReceptorInstalacion receives the outcome.
 */
package pe.seldenex.coder.platform

import android.Manifest
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import pe.seldenex.coder.data.PickedFile
import pe.seldenex.coder.data.Release

/**
 * Lo que la app pide al teléfono: preferencias, sesión, huella, avisos,
 * archivos, imágenes e instalación de versiones. Todo pasa por
 * [PuenteAndroid.app], que se lee recién al usarse.
 */
object Plataforma {
    /** Huella o, si no, el PIN del celular. */
    private const val HUELLA =
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /** Recientes que muestra la hoja de adjuntos. */
    private const val MAX_RECIENTES = 30

    /**
     * A getter, not a stored field. The context is fetched from PuenteAndroid on every access, so
     * it only has to be set before a member is first used.
     */
    private val app: Context get() = PuenteAndroid.app

    /**
     * Looked up on every use; Android keeps one SharedPreferences instance per name, so each
     * lookup reaches the same store.
     */
    private val preferencias get() = app.getSharedPreferences("coder", Context.MODE_PRIVATE)

    /** La sesión va aparte, en un archivo privado propio. */
    private val secretos get() = app.getSharedPreferences("coder-secretos", Context.MODE_PRIVATE)

    /**
     * Wall-clock milliseconds since the epoch; the value can jump if the user changes the phone's
     * clock.
     */
    fun ahora(): Long = System.currentTimeMillis()

    /**
     * Gives null when the key was never saved.
     */
    fun leer(clave: String): String? = preferencias.getString(clave, null)

    /**
     * apply() writes to disk asynchronously. leer sees the new value at once, but a crash right
     * after this call can lose it on disk.
     */
    fun guardar(clave: String, valor: String) {
        preferencias.edit().putString(clave, valor).apply()
    }

    /**
     * Same lookup as leer, but in the separate secrets file, so clearing one store leaves the
     * other untouched.
     */
    fun leerSecreto(clave: String): String? = secretos.getString(clave, null)

    /** `null` borra el secreto. */
    fun guardarSecreto(clave: String, valor: String?) {
        // One editor serves both removal and storage, and the change is committed asynchronously
        // with apply().
        secretos.edit().apply { if (valor == null) remove(clave) else putString(clave, valor) }.apply()
    }

    /** Hay huella (o PIN) configurada en el teléfono. */
    val huellaDisponible: Boolean
        get() = BiometricManager.from(app).canAuthenticate(HUELLA) == BiometricManager.BIOMETRIC_SUCCESS

    /** Pide la huella en la actividad a la vista; cancelar o fallar da false. */
    suspend fun pedirHuella(titulo: String, subtitulo: String): Boolean = withContext(Dispatchers.Main) {
        // With no visible activity the prompt cannot be shown, so the result is false at once
        // instead of waiting.
        val actividad = PuenteAndroid.actividad ?: return@withContext false
        // Suspends until one of the callbacks resumes it. The isActive checks stop a late callback
        // from resuming a coroutine that was already cancelled or resumed.
        suspendCancellableCoroutine { c ->
            val prompt = BiometricPrompt(
                actividad,
                ContextCompat.getMainExecutor(actividad),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (c.isActive) c.resume(true)
                    }

                    // Covers the user cancelling, lockout and the prompt being dismissed. A single
                    // failed attempt is not overridden, so the prompt stays open for another try.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (c.isActive) c.resume(false)
                    }
                },
            )
            // Because the device credential is allowed, no negative button is set; the builder
            // refuses one together with DEVICE_CREDENTIAL.
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(titulo)
                .setSubtitle(subtitulo)
                .setAllowedAuthenticators(HUELLA)
                .build()
            // Registered before authenticate, so cancelling the coroutine while the prompt is up
            // also closes the prompt.
            c.invokeOnCancellation { prompt.cancelAuthentication() }
            prompt.authenticate(info)
        }
    }

    /**
     * These three just pass the current context on to Avisos.
     */
    fun notificar(aviso: Aviso) = Avisos.notificar(app, aviso)

    fun quitarAviso(chatId: String) = Avisos.quitar(app, chatId)

    fun vigilar(activo: Boolean, texto: String) = Avisos.vigilar(app, activo, texto)

    fun vibrar() {
        // From API 31 the default vibrator comes from VibratorManager; older versions get the
        // Vibrator service directly.
        val vibrador = if (Build.VERSION.SDK_INT >= 31) {
            app.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            app.getSystemService(Vibrator::class.java)
        }
        // An 80 ms single pulse. A null vibrator skips the call, and runCatching swallows errors
        // from the vibrate call.
        runCatching { vibrador?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE)) }
    }

    fun copiar(texto: String) {
        // Replaces whatever the clipboard held; the fixed label is metadata, not part of the
        // copied text.
        app.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Coder", texto))
    }

    /** Abre la url con la app que la atienda; false si ninguna. */
    fun abrir(url: String): Boolean = try {
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the application
        // context, not on an activity.
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) {
        // Only ActivityNotFoundException becomes false; any other exception reaches the caller.
        false
    }

    /**
     * Same as abrir, but drops the result of whether any app handled the url.
     */
    fun abrirUrl(url: String) {
        abrir(url)
    }

    /** Sin actividad no hay dictado: entrega null. */
    fun dictar(alTexto: (String?) -> Unit) {
        // The hook receives the callback itself. If no activity registered one, the callback runs
        // right away with null.
        PuenteAndroid.dictar?.invoke(alTexto) ?: alTexto(null)
    }

    /** Sin actividad no hay selector: entrega la lista vacía. */
    fun elegirArchivos(tipo: TipoAdjunto, alElegir: (List<PickedFile>) -> Unit) {
        // Same pattern as dictar: with no picker hook, alElegir runs at once with an empty list.
        PuenteAndroid.elegir?.invoke(tipo, alElegir) ?: alElegir(emptyList())
    }

    /** Las imágenes más nuevas del teléfono, con su miniatura. Vacía sin permiso. */
    suspend fun recientes(): List<Reciente> {
        // API 33 replaced the storage permission with a per-media one for images.
        val permiso = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // Asks only when the permission is not yet granted; a refusal ends in an empty list, not
        // an exception.
        if (ContextCompat.checkSelfPermission(app, permiso) != PackageManager.PERMISSION_GRANTED &&
            !pedirPermiso(permiso)
        ) return emptyList()
        // The query and the thumbnail decoding run on IO, adding to the list as they go.
        return withContext(Dispatchers.IO) {
            val lista = mutableListOf<Reciente>()
            // Errors are swallowed, so a failure halfway returns the rows already read, which may
            // be none.
            runCatching {
                app.contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.MIME_TYPE,
                    ),
                    null, null,
                    "${MediaStore.Images.Media.DATE_ADDED} DESC",
                )?.use { cursor ->
                    while (lista.size < MAX_RECIENTES && cursor.moveToNext()) {
                        // Column indexes 0, 1 and 2 follow the order of the projection: id, name,
                        // MIME type.
                        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                        // muestra opens the URI twice, once for the bounds and once for the
                        // pixels. The thumbnail's longest side is at most 256 px, and a failed
                        // decode leaves it null.
                        val miniatura = muestra(256) { app.contentResolver.openInputStream(uri) }
                        // When the provider returns a null name or MIME type, a fixed default is
                        // used instead.
                        lista += Reciente(
                            uri.toString(),
                            cursor.getString(1) ?: "imagen",
                            cursor.getString(2) ?: "image/jpeg",
                            miniatura?.asImageBitmap(),
                        )
                    }
                }
            }
            lista
        }
    }

    /** Pide un permiso por el gancho de la actividad; sin actividad, false. */
    private suspend fun pedirPermiso(permiso: String): Boolean = withContext(Dispatchers.Main) {
        // With no permission hook there is no activity to ask from, so the answer is false.
        val pedir = PuenteAndroid.pedirPermiso ?: return@withContext false
        // The hook answers through a callback; isActive keeps it from resuming a coroutine that is
        // no longer waiting.
        suspendCancellableCoroutine { c -> pedir(permiso) { if (c.isActive) c.resume(it) } }
    }

    /** Lee un reciente a memoria; null si no se pudo. */
    fun leerReciente(r: Reciente): PickedFile? = try {
        // Reads the whole file into memory. Any exception, including a missing URI permission,
        // gives null.
        app.contentResolver.openInputStream(Uri.parse(r.uri))?.use { PickedFile(r.nombre, r.mime, it.readBytes()) }
    } catch (_: Exception) {
        null
    }

    /** Decodifica con el lado más largo a lo sumo [maxLado] px; null si no es imagen. */
    fun decodificarImagen(bytes: ByteArray, maxLado: Int): ImageBitmap? =
        muestra(maxLado) { bytes.inputStream() }?.asImageBitmap()

    /** Lee los bordes, decodifica submuestreado y recién escala al tamaño pedido. */
    private fun muestra(maxLado: Int, abrir: () -> InputStream?): Bitmap? = try {
        // First pass decodes only the width and height, without allocating pixels.
        val bordes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // abrir is called twice, so it must give a fresh stream on each call.
        abrir()?.use { BitmapFactory.decodeStream(it, null, bordes) }
        var paso = 1
        // Doubles the sample size while half of the longest side is still at least maxLado.
        // Example: 4000x3000 with maxLado 256 gives steps 2, 4 and 8, then stops because 4000/16 =
        // 250. If the bounds read failed, outWidth is -1 and paso stays 1.
        while (maxOf(bordes.outWidth, bordes.outHeight) / (paso * 2) >= maxLado) paso *= 2
        val bmp = abrir()?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = paso })
        }
        // With the example above, the decoded image is 500x375, so lado is 500 and the final
        // scaling gives 256x192.
        val lado = bmp?.let { maxOf(it.width, it.height) } ?: 0
        // Images already within maxLado are returned as decoded. maxOf(1, …) below keeps very thin
        // images at least 1 px wide or tall.
        if (bmp == null || lado <= maxLado) bmp
        else Bitmap.createScaledBitmap(
            bmp,
            maxOf(1, bmp.width * maxLado / lado),
            maxOf(1, bmp.height * maxLado / lado),
            true,
        )
    } catch (_: Exception) {
        null
    }

    /**
     * Dibuja los trazos sobre la imagen y la devuelve en PNG. Los puntos van
     * en fracciones (0..1) del ancho y alto; [grosor] es fracción del lado
     * más largo.
     */
    fun marcarImagen(bytes: ByteArray, trazos: List<List<Pair<Float, Float>>>, color: Int, grosor: Float): ByteArray? = try {
        // Decoded bitmaps are immutable and Canvas needs a mutable one, hence the ARGB_8888 copy;
        // undecodable bytes give null.
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.copy(Bitmap.Config.ARGB_8888, true)
        if (bmp == null) null else {
            val an = bmp.width.toFloat()
            val al = bmp.height.toFloat()
            val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                style = Paint.Style.STROKE
                // Width scales with the longest side; for example, grosor 0.01 on a 2000x1000
                // image gives a 20 px stroke.
                strokeWidth = grosor * maxOf(an, al)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val lienzo = Canvas(bmp)
            for (trazo in trazos) {
                // Empty strokes are skipped, so trazo[0] below always exists.
                if (trazo.isEmpty()) continue
                val ruta = Path().apply {
                    // Fractions become pixels; for example, (0.5, 0.25) on a 2000x1000 image is
                    // (1000, 250).
                    moveTo(trazo[0].first * an, trazo[0].second * al)
                    for ((x, y) in trazo.drop(1)) lineTo(x * an, y * al)
                }
                lienzo.drawPath(ruta, pincel)
            }
            // PNG ignores the quality argument, so the output is lossless whatever the input
            // format was.
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Descarga la versión con avance (0..1), revisa su sha256 y se la pasa al
     * instalador del sistema; el resultado llega a [ReceptorInstalacion].
     * Devuelve null si quedó en manos del instalador, o el texto del error.
     */
    suspend fun instalarVersion(v: Release, alProgreso: (Float) -> Unit): String? = withContext(Dispatchers.IO) {
        val ctx = app
        // The user must allow this app to install packages. Until then, the settings page is
        // opened and a message is returned, so the caller has to try again.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return@withContext "Permite que Coder instale apps y vuelve a intentarlo"
        }
        // The file is named by versionCode, so a retry of the same version writes over the same
        // file.
        val apk = File(ctx.cacheDir, "coder-${v.versionCode}.apk")
        try {
            // A new client for each download, closed when use ends after the body has been
            // consumed; a failed status ends it with the message below.
            val error = crearHttpClient {}.use { cliente ->
                cliente.prepareGet(v.url).execute { r ->
                    if (!r.status.isSuccess()) return@execute "No se pudo descargar la versión (${r.status.value})"
                    // Falls back to the size published in Release when there is no Content-Length.
                    // If neither is positive, progress is never reported.
                    val total = r.contentLength() ?: v.size
                    val resumen = MessageDigest.getInstance("SHA-256")
                    val canal = r.bodyAsChannel()
                    val buf = ByteArray(64 * 1024)
                    var leidos = 0L
                    apk.outputStream().use { salida ->
                        while (true) {
                            // readAvailable suspends until data arrives and returns -1 once the
                            // channel is closed.
                            val n = canal.readAvailable(buf, 0, buf.size)
                            if (n < 0) break
                            salida.write(buf, 0, n)
                            resumen.update(buf, 0, n)
                            leidos += n
                            // Example: 3 MB read out of a declared 12 MB gives 0.25. coerceAtMost
                            // keeps the value at 1 if the body is longer than declared.
                            if (total > 0) alProgreso((leidos.toFloat() / total).coerceAtMost(1f))
                        }
                    }
                    // The digest is lowercase hex, two characters per byte, and is compared
                    // ignoring case.
                    val hex = resumen.digest().joinToString("") { "%02x".format(it) }
                    // A blank published sha256 skips the comparison.
                    if (v.sha256.isNotBlank() && !hex.equals(v.sha256, ignoreCase = true)) {
                        "La descarga no coincide con la versión publicada"
                    } else null
                }
            }
            // Any error text also deletes the downloaded or mismatched file before returning.
            if (error != null) {
                apk.delete()
                return@withContext error
            }
            val instalador = ctx.packageManager.packageInstaller
            // The session id is also used as the PendingIntent request code below, so each install
            // gets its own PendingIntent.
            val id = instalador.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
            )
            instalador.openSession(id).use { sesion ->
                apk.inputStream().use { entrada ->
                    sesion.openWrite("coder.apk", 0, apk.length()).use { salida ->
                        entrada.copyTo(salida)
                        // fsync makes sure the written bytes reach storage before the session is
                        // committed.
                        sesion.fsync(salida)
                    }
                }
                // Mutable: el sistema le agrega el estado de la instalación.
                val resultado = PendingIntent.getBroadcast(
                    ctx,
                    id,
                    Intent(ctx, ReceptorInstalacion::class.java).putExtra("apk", apk.absolutePath),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // commit returns at once. The outcome, including the system asking the user to
                // confirm, reaches ReceptorInstalacion with the APK path as an extra.
                sesion.commit(resultado.intentSender)
            }
            // null means the APK was handed to the installer, not that the install succeeded.
            null
        } catch (e: CancellationException) {
            apk.delete()
            throw e
        } catch (e: Exception) {
            // Any other failure deletes the file and becomes the message, or the exception's class
            // name when it has no message.
            apk.delete()
            "No se pudo instalar la versión: ${e.message ?: e::class.simpleName}"
        }
    }

    /** En el teléfono no corre el servidor: el reporte lo prepara la compu. */
    val servidorCorriendo: Boolean get() = false

    /**
     * PackageInfoCompat gives the full Long version code on every API level.
     */
    val versionCodigo: Long get() = PackageInfoCompat.getLongVersionCode(paquete())

    /**
     * versionName may be null, in which case this is an empty string.
     */
    val versionNombre: String get() = paquete().versionName.orEmpty()

    /**
     * Asked from the package manager on every access, with no cache.
     */
    private fun paquete(): PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
}
