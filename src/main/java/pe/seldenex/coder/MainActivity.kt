package pe.seldenex.coder

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.PickedFile
import pe.seldenex.coder.platform.PuenteAndroid
import pe.seldenex.coder.platform.TipoAdjunto
import pe.seldenex.coder.ui.AppCoder

/**
 * Actividad única de Coder. Cablea el [puente Android][PuenteAndroid] (archivos, permisos y
 * dictado), crea el estado de la app, procesa los intents entrantes (compartir archivos o texto,
 * abrir un chat y el retorno por deep link) y monta la interfaz Compose.
 */
class MainActivity : FragmentActivity() {

    /** Estado global de la app. */
    private var estado: AppState? = null

    /** Adjunto pendiente a la espera de que el usuario elija un archivo. */
    private var pendiente: ((List<PickedFile>) -> Unit)? = null

    /** Destino temporal de la foto que toma la cámara. */
    private var fotoUri: Uri? = null

    /** Callback pendiente del permiso que pide el puente. */
    private var alPermiso: ((Boolean) -> Unit)? = null

    /** Callback pendiente del dictado por voz. */
    private var alDictar: ((String?) -> Unit)? = null

    // Lanzadores del selector del sistema y de la cámara.
    private val elegirImagenes =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { entregar(it) }
    private val elegirDocumentos =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { entregar(it) }
    private val tomarFoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) {
            entregar(if (it) listOfNotNull(fotoUri) else emptyList(), nombreFijo = "foto-${System.currentTimeMillis()}.jpg")
        }
    private val permisoAvisos =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* sin acción */ }

    // Permisos que piden los cables del puente.
    private val permisoGeneral =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
            alPermiso?.invoke(concedido)
            alPermiso = null
        }

    // Dictado por voz: resultado del reconocedor del sistema.
    private val dictado =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultado ->
            val texto = resultado.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            alDictar?.invoke(texto)
            alDictar = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cables del puente: la capa de datos los usa sin conocer la Activity.
        PuenteAndroid.app = applicationContext
        PuenteAndroid.actividad = this
        PuenteAndroid.elegir = { tipo, entregar -> elegir(tipo, entregar) }
        PuenteAndroid.pedirPermiso = { permiso, entregar ->
            alPermiso = entregar
            permisoGeneral.launch(permiso)
        }
        PuenteAndroid.dictar = { entregar -> dictar(entregar) }
        enableEdgeToEdge()
        val app = PuenteAndroid.estado(applicationContext)
        estado = app
        if (savedInstanceState == null) procesar(intent, app)
        pedirPermisoAvisos()
        setContent {
            // El botón "atrás" del sistema vuelve a la pantalla anterior mientras haya más de
            // una en la pila. Desde el inicio, la invocación se cede al sistema.
            BackHandler(enabled = app.pila.size > 1) { app.atras() }
            AppCoder(app)
        }
    }

    override fun onDestroy() {
        if (PuenteAndroid.actividad === this) PuenteAndroid.actividad = null
        super.onDestroy()
    }

    /** Dispara el reconocedor por voz del sistema; entrega el texto (o null si no hubo dictado). */
    private fun dictar(entregar: (String?) -> Unit) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-PE")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Dicta tu mensaje")
        }
        alDictar = entregar
        try {
            dictado.launch(intent)
        } catch (_: Exception) {
            alDictar = null
            estado?.avisar("Este teléfono no tiene dictado por voz")
            entregar(null)
        }
    }

    /** Pide el permiso de avisos al inicio (Android 13+) si aún no está concedido. */
    private fun pedirPermisoAvisos() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permisoAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        estado?.let { procesar(intent, it) }
    }

    override fun onResume() {
        super.onResume()
        PuenteAndroid.actividad = this
        estado?.alVolver()
    }

    override fun onPause() {
        super.onPause()
        estado?.alPasarAPlano()
    }

    /** Procesa el intent (al crear o al recibir uno nuevo). */
    private fun procesar(intent: Intent?, e: AppState) {
        val i = intent ?: return
        // Intent con un chat indicado: abre ese mismo chat.
        i.getStringExtra("pe.seldenex.coder.CHAT")?.let {
            i.removeExtra("pe.seldenex.coder.CHAT")
            e.abrirChat(it)
            return
        }
        // Retorno por deep link (esquema pe.seldenex.coder).
        val deep = i.data
        if (i.action == Intent.ACTION_VIEW && deep?.scheme == "pe.seldenex.coder") {
            deep?.getQueryParameter("token")?.let { e.recibirToken(it) }
            deep?.getQueryParameter("error")?.let { e.avisar(it) }
            return
        }
        // Compartir hacia Coder: los archivos quedan listos para un chat nuevo.
        val uris = when (i.action) {
            Intent.ACTION_SEND_MULTIPLE -> extraUris(i)
            Intent.ACTION_SEND -> listOfNotNull(extraUri(i))
            else -> emptyList()
        }.filter { deOtraApp(it) }
        if (uris.isNotEmpty()) {
            e.compartidos.addAll(uris.mapNotNull { leer(it, nombreFijo = null) })
            e.alInicio()
            e.avisar("Archivo listo para enviar en un chat nuevo")
        } else if (i.action == Intent.ACTION_SEND) {
            // Texto compartido desde otra app: listo para un chat nuevo.
            i.getStringExtra(Intent.EXTRA_TEXT)?.let { texto ->
                e.compartidos.add(PickedFile("compartido.txt", "text/plain", texto.toByteArray()))
                e.alInicio()
            }
        }
    }

    /** Acepta solo uris content:// servidas por un proveedor de otra app. */
    @Suppress("DEPRECATION")
    private fun deOtraApp(uri: Uri): Boolean {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
        val autoridad = uri.authority ?: return false
        val proveedor = packageManager.resolveContentProvider(autoridad, 0)
        return proveedor == null || proveedor.packageName != packageName
    }

    @Suppress("DEPRECATION")
    private fun extraUri(i: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= 33) {
            i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            i.getParcelableExtra(Intent.EXTRA_STREAM)
        }

    @Suppress("DEPRECATION")
    private fun extraUris(i: Intent): List<Uri> =
        if (Build.VERSION.SDK_INT >= 33) {
            i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        } ?: emptyList()

    /** Abre el selector del sistema según el tipo de adjunto. */
    private fun elegir(tipo: TipoAdjunto, entregar: (List<PickedFile>) -> Unit) {
        pendiente = entregar
        when (tipo) {
            TipoAdjunto.CAMARA -> {
                val dir = File(cacheDir, "fotos").apply { mkdirs() }
                val archivo = File(dir, "foto-${System.currentTimeMillis()}.jpg")
                val uri = FileProvider.getUriForFile(this, "pe.seldenex.coder.archivos", archivo)
                fotoUri = uri
                tomarFoto.launch(uri)
            }
            TipoAdjunto.FOTOS -> elegirImagenes.launch("image/*")
            TipoAdjunto.DOCUMENTOS -> elegirDocumentos.launch(
                arrayOf(
                    "application/pdf",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "text/*",
                    "application/json",
                )
            )
            TipoAdjunto.CUALQUIERA -> elegirDocumentos.launch(arrayOf("*/*"))
        }
    }

    private fun entregar(uris: List<Uri>, nombreFijo: String? = null) {
        val entregar = pendiente ?: return
        pendiente = null
        entregar(uris.mapNotNull { leer(it, nombreFijo) })
    }

    /** Lee una uri a memoria (con su nombre y mime reales); null si falla o pasa de 150 MB. */
    private fun leer(uri: Uri, nombreFijo: String?): PickedFile? = try {
        var nombre = nombreFijo
        if (nombre == null) {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) nombre = cursor.getString(0)
                }
        }
        val mime = contentResolver.getType(uri)
            ?: if (nombreFijo != null) "image/jpeg" else "application/octet-stream"
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        if (bytes.size > 150 * 1024 * 1024) null else PickedFile(nombre ?: "archivo", mime, bytes)
    } catch (_: Throwable) {
        null
    }
}
