package pe.seldenex.coder.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import java.io.File

/**
 * Recibe el resultado de la instalación de un APK: si hace falta la
 * confirmación del usuario, abre la pantalla del sistema; si no, borra el
 * APK temporal.
 */
class ReceptorInstalacion : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status reads as -999, which takes the else branch and deletes the APK.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Hace falta confirmación: se abre la pantalla del sistema. Sin la
            // bandera de nueva tarea no se puede arrancar desde un receptor.
            val usuario = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // Without NEW_TASK, startActivity from a non-activity context throws.
            usuario?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failed start is swallowed. In this branch the APK is kept, because installation
            // hasn't finished.
            if (usuario != null) runCatching { context.startActivity(usuario) }
        } else {
            // Terminó sea como sea, el APK temporal ya no hace falta.
            intent.getStringExtra("apk")?.let { File(it).delete() }
        }
    }
}
