package pe.seldenex.coder.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; nodeId and cuentaId are read and written under
 * snake_case keys.
 */
@Serializable
data class Project(
    val id: String,
    val name: String,
    val repo: String? = null,
    val description: String? = null,
    val chats: Int = 0,
    /** reglas de agentes del proyecto */
    val reglas: String? = null,
    /** checklist de revisión */
    val verificar: String? = null,
    /** nodo configurado */
    @SerialName("node_id") val nodeId: String? = null,
    /** motor de IA configurado */
    val ia: String? = null,
    /** cuenta del proyecto */
    @SerialName("cuenta_id") val cuentaId: String? = null,
)
