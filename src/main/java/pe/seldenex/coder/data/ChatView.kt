/*
 * Holds one chat's serializable summary state, plus two flags derived from its status and approval
 * count.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, title or cli is missing, while every other field falls back to its
 * default.
 */
@Serializable
data class ChatView(
    val id: String,
    val title: String,
    val cli: String,
    val model: String = "default",
    val mode: String = "default",
    val effort: String? = null,
    val role: String? = null,
    val status: String = "idle", // idle | working | waiting
    val contextPct: Int = 0,
    val hasSession: Boolean = false,
    val account: AccountInfo? = null,
    val project: ProjectRef? = null,
    val pendingApprovals: Int = 0,
    val queued: Int = 0,
    val lastText: String = "",
    val lastKind: String? = null,
    val updatedAt: Long = 0,
    val createdAt: Long = 0,
) {
    /**
     * Pending approvals alone make this true, so pendingApprovals 2 with status "working" sets
     * both flags.
     */
    val esperando: Boolean get() = pendingApprovals > 0 || status == "waiting"
    val trabajando: Boolean get() = status == "working"
}
