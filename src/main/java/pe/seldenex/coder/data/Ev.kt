package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * 1 evento.
 * Campos opcionales según el `kind` (los no usados quedan null/false).
 */
@Serializable
data class Ev(
    val seq: Long = 0,
    val ts: Long = 0,
    val kind: String = "system",
    val text: String? = null,
    val summary: String? = null,
    val status: String? = null,
    val key: String? = null,
    val name: String? = null,
    val cat: String? = null,
    val add: Int? = null,
    val del: Int? = null,
    val output: String? = null,
    val detail: String? = null,
    val id: String? = null,
    val tool: String? = null,
    val danger: Boolean = false,
    val level: String? = null,
    val relevo: Boolean = false,
    val queued: Boolean = false,
    val attachments: List<AttachmentRef> = emptyList(),
    val files: List<FileChange> = emptyList(),
)
