package pe.seldenex.coder.platform

/**
 * Un chat pidiendo un permiso o una decisión, con los textos ya armados.
 *
 * [aprobacionId] nulo significa que la decisión sólo se puede tomar desde la
 * app: la notificación no lleva botones.
 *
 * [peligro] = el permiso es peligroso: la notificación no ofrece el botón de
 * permitir desde la barra — la decisión pasa por la app, con huella.
 */
data class Aviso(
    val chatId: String,
    val tipo: TipoAviso,
    val titulo: String,
    val texto: String,
    val cli: String,
    val aprobacionId: String? = null,
    val peligro: Boolean = false,
)
