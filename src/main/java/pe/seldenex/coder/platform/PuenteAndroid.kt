package pe.seldenex.coder.platform

import android.content.Context

import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.PickedFile

/**
 * El puente entre la capa multiplataforma — donde vive `AppState` — y lo que
 * necesita el SDK de Android.
 *
 * Los ganchos los completa la actividad; pueden estar sin completar, por eso
 * son nulables.
 */
object PuenteAndroid {
    /** La app entera (getApplicationContext): vive tanto como el proceso. */
    lateinit var app: Context

    /** La actividad en pantalla. PUEDE ESTAR AUSENTE. */
    var actividad: FragmentActivity? = null

    /** Abre el selector de archivos del sistema y devuelve los elegidos. */
    var elegir: ((TipoAdjunto, (List<PickedFile>) -> Unit) -> Unit)? = null

    /** Pide el permiso de fotos. */
    var pedirPermisoFotos: ((Boolean) -> Unit)? = null

    /** Dicta un mensaje con el reconocedor del sistema y lo devuelve como
     *  texto. */
    var dictar: (((String?) -> Unit) -> Unit)? = null

    /** Pide un permiso al sistema y avisa si quedó concedido. */
    var pedirPermiso: ((String, (Boolean) -> Unit) -> Unit)? = null

    /**
     * Created once per process. Its scope never outlives the process.
     */
    private var unico: AppState? = null

    /** El estado único de la app, creado la primera vez; los llamados
     *  siguientes devuelven el mismo. Se guarda el application context, no el
     *  de la actividad que lo pida. */
    fun estado(ctx: Context): AppState {
        // Later calls ignore ctx entirely.
        unico?.let { return it }
        val c = ctx.applicationContext
        // app is set only here. Reading it before the first estado() throws
        // UninitializedPropertyAccessException.
        app = c
        // SupervisorJob keeps one failing child from cancelling the rest. Main.immediate skips the
        // re-dispatch when the caller is already on the main thread.
        return AppState(CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
            .also { unico = it }
    }
}
