package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Referencia a un adjunto subido. */
@Serializable
data class AttachmentRef(
    val id: String = "",
    val name: String = "",
    val mime: String? = null,
    val size: Long = 0,
)
