package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Representa un webhook vinculado a un proyecto.
 *
 * @param id         Identificador del webhook.
 * @param nombre     Nombre descriptivo del webhook.
 * @param projectId  ID del proyecto al que está vinculado (opcional).
 * @param activo     Si el webhook está activo.
 * @param ultimoUso  Timestamp de la última vez que se usó.
 * @param url        URL completa del webhook.
 * @param token      Token de autenticación (opcional).
 */
@Serializable
data class WebhookInfo(
    val id: String,
    val nombre: String = "",
    val projectId: String? = null,
    val activo: Boolean = true,
    val ultimoUso: Long? = null,
    val url: String = "",
    val token: String? = null
)
