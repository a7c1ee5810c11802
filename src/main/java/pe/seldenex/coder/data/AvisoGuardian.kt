package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Aviso del guardián; solo `id` es obligatorio al deserializar. */
@Serializable
data class AvisoGuardian(
    val id: Long,
    val tipo: String = "",
    val texto: String = "",
    val resuelto: Boolean = false,
    val chatId: String? = null,
    val chatTitulo: String? = null,
    val proyecto: String? = null,
    val fecha: Long = 0L,
)
