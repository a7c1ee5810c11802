/*
 * Foreground service that shows the fixed notice from Avisos.fijo with the "texto" extra (empty
 * when missing), then has PuenteAndroid refresh state; if entering the foreground throws, it stops
 * itself and reports termination.
 */
package pe.seldenex.coder.platform

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.ServiceCompat

class ServicioVigia : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val texto = intent?.getStringExtra("texto").orEmpty()
        // The special-use type is passed only on Android 14 and later; older versions get 0.
        val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else 0
        runCatching {
            ServiceCompat.startForeground(this, Avisos.ID_FIJO, Avisos.fijo(this, texto), tipo)
        }.onFailure {
            stopSelf()
            Avisos.servicioTerminado()
        }
        PuenteAndroid.estado(applicationContext)
        // The system does not recreate the service if it is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Avisos.servicioTerminado()
        super.onDestroy()
    }
}
