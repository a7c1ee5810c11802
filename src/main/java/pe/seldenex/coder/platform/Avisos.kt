package pe.seldenex.coder.platform

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import pe.seldenex.coder.shared.R

/**
 * Las notificaciones reales del sistema.
 *
 * Dos niveles:
 *
 * - **Aprobación pendiente**: el que bloquea el trabajo de un agente. Lleva
 *   los botones Permitir/Rechazar (salvo que el permiso sea peligroso). Un
 *   chat = una notificación (mismo id): un segundo aviso del mismo chat
 *   reemplaza al anterior en vez de apilarse.
 *
 * - **Terminado / error**: un chat que acabó o se detuvo. Es informativo, no
 *   hay nada que aprobar.
 *
 * Además, mientras hay agentes trabajando, un **aviso fijo y silencioso**
 * del servicio en primer plano.
 */
object Avisos {
    /**
     * Channel ids are persistent: once a channel exists, Android ignores later changes to its
     * importance, so changing it needs a new id.
     */
    private const val CANAL_APROBACION = "aprobaciones"
    private const val CANAL_CHATS = "chats"
    private const val CANAL_ACTIVO = "trabajando"

    /** Id fijo del aviso de "agentes trabajando". */
    const val ID_FIJO = 1

    /** Extra de la notificación con el chat a abrir al tocarla. */
    const val EXTRA_CHAT = "pe.seldenex.coder.CHAT"

    /**
     * Process-wide record of whether ServicioVigia was started and with which text. vigilar(false)
     * and servicioTerminado() clear it.
     */
    private var vigilando = false
    private var ultimoTexto = ""

    /** Los canales tienen que existir antes de mandar una notificación.
     *  Recrearlos con la misma config es inofensivo. */
    private fun canales(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CANAL_APROBACION, "Aprobaciones", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Cuando un agente pide permiso"
                enableVibration(true)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CANAL_CHATS, "Chats listos y errores", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Cuando un chat termina o se detiene con un error"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CANAL_ACTIVO, "Coder trabajando", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Aviso fijo mientras hay chats trabajando"
                setShowBadge(false)
            }
        )
    }

    /**
     * Any unrecognised cli, including an empty one, gets the last colour.
     */
    private fun color(cli: String): Int = when (cli) {
        "codex" -> 0xFF2F6FEB.toInt()
        "antigravity" -> 0xFF1E9E5A.toInt()
        else -> 0xFFD97757.toInt()
    }

    /** Id estable por chat para su aviso. La base es 1000 para no rozarse
     *  con [ID_FIJO] ni con 0. */
    private fun idDe(chatId: String): Int = (chatId.hashCode() and 0x3FFFFFFF) + 1000

    /** PendingIntent que trae la app al frente (y abre el chat, si hay uno). */
    fun abrir(ctx: Context, chatId: String?): PendingIntent {
        // With no launch intent an empty Intent is used, so tapping may open nothing.
        val intent = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent())
            .apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (chatId != null) putExtra(EXTRA_CHAT, chatId)
            }
        // One request code per chat, so each chat's open intent keeps its own EXTRA_CHAT. Null
        // uses 0, which idDe never returns because its minimum is 1000.
        return PendingIntent.getActivity(
            ctx,
            if (chatId != null) idDe(chatId) else 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun accion(ctx: Context, aviso: Aviso, decision: String): PendingIntent {
        val intent = Intent(ctx, ReceptorAccion::class.java).apply {
            // The decision is in the action so the allow and deny intents differ under Intent
            // equality. Without it one would replace the other's extras.
            action = "pe.seldenex.coder.DECIDIR.$decision"
            putExtra(EXTRA_CHAT, aviso.chatId)
            putExtra("aprobacion", aviso.aprobacionId)
            putExtra("decision", decision)
        }
        // The sum wraps silently on Int overflow. It only has to differ between "allow" and "deny"
        // for the same chat.
        return PendingIntent.getBroadcast(
            ctx,
            idDe(aviso.chatId) + decision.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun puedeAvisar(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    /** Muestra un aviso del sistema. No hace nada si el usuario le quitó el
     *  permiso de notificaciones. */
    fun notificar(ctx: Context, aviso: Aviso) {
        // When the permission is denied on API 33+, nothing is created or posted, not even the
        // channels.
        if (!puedeAvisar(ctx)) return
        canales(ctx)
        val esAprobacion = aviso.tipo == TipoAviso.APROBACION
        val builder = NotificationCompat.Builder(
            ctx,
            if (esAprobacion) CANAL_APROBACION else CANAL_CHATS,
        )
            .setSmallIcon(R.drawable.ic_coder_aviso)
            .setColor(color(aviso.cli))
            .setContentTitle(aviso.titulo)
            .setContentText(aviso.texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(aviso.texto))
            .setContentIntent(abrir(ctx, aviso.chatId))
            .setAutoCancel(true)
            .setGroup("coder-${aviso.chatId}")
            .setCategory(
                if (esAprobacion) NotificationCompat.CATEGORY_REMINDER
                else NotificationCompat.CATEGORY_STATUS,
            )
            .setPriority(
                if (esAprobacion) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT,
            )
        // A null aprobacionId leaves the notification without buttons. Only a tap opens the app.
        if (esAprobacion && aviso.aprobacionId != null) {
            if (aviso.peligro) {
                // Un permiso peligroso no se aprueba desde la barra: se abre la app.
                builder.addAction(
                    0,
                    "Abrir para aprobar con huella",
                    abrir(ctx, aviso.chatId),
                )
            } else {
                builder.addAction(0, "Permitir", accion(ctx, aviso, "allow"))
                builder.addAction(0, "Rechazar", accion(ctx, aviso, "deny"))
            }
        }
        // Any failure of notify, such as the permission being revoked after the check, drops the
        // notification without a trace.
        runCatching {
            NotificationManagerCompat
                .from(ctx)
                .notify(idDe(aviso.chatId), builder.build())
        }
    }

    /** Quita el aviso de un chat. */
    fun quitar(ctx: Context, chatId: String) {
        runCatching { NotificationManagerCompat.from(ctx).cancel(idDe(chatId)) }
    }

    /**
     * vigilar also posts this under ID_FIJO while the service is already running. A blank text
     * shows the default line.
     */
    fun fijo(ctx: Context, texto: String): Notification {
        canales(ctx)
        return NotificationCompat.Builder(ctx, CANAL_ACTIVO)
            .setSmallIcon(R.drawable.ic_coder_aviso)
            .setContentTitle("Coder")
            .setContentText(texto.ifBlank { "Atento a tus chats" })
            .setContentIntent(abrir(ctx, null))
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /** Prende o apaga el aviso fijo de "trabajando". Idempotente: sólo se
     *  (des)arma el servicio si cambió la situación. */
    fun vigilar(ctx: Context, activo: Boolean, texto: String) {
        if (activo) {
            // With the service running, repeating the same text does nothing.
            if (vigilando && texto == ultimoTexto) return
            ultimoTexto = texto
            if (vigilando) {
                // Ya en foreground: un simple notify actualiza sin más llamadas
                // al servicio.
                if (puedeAvisar(ctx)) {
                    runCatching {
                        NotificationManagerCompat.from(ctx).notify(ID_FIJO, fijo(ctx, texto))
                    }
                }
            } else {
                val intent = Intent(ctx, ServicioVigia::class.java).putExtra("texto", texto)
                // Stays false if the start throws, so the next vigilar(true) tries again. The
                // stored text doesn't block that, because the early return needs vigilando.
                vigilando = runCatching {
                    ContextCompat.startForegroundService(ctx, intent)
                    true
                }.getOrDefault(false)
            }
        } else if (vigilando) {
            // State is cleared before stopping, so a failed stop still lets the next vigilar(true)
            // start over.
            vigilando = false
            ultimoTexto = ""
            runCatching { ctx.stopService(Intent(ctx, ServicioVigia::class.java)) }
        }
    }

    /** El servicio se cerró por su cuenta. Resetea el estado para que el
     *  próximo vigilar=true vuelva a arrancarlo. */
    internal fun servicioTerminado() {
        vigilando = false
        ultimoTexto = ""
    }
}
