/*
 * A kotlinx-serializable record of one account's status, rate limit, last error and usage times.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without defaulted properties; a new record starts as pending.
 */
@Serializable
data class AccountInfo(
    val id: String,
    val platform: String,
    val label: String,
    val status: String = "pending",
    val limitedUntil: Long? = null,
    val lastError: String? = null,
    val priority: Int = 0,
    val createdAt: Long = 0,
    val lastUsed: Long? = null,
    val nodeId: String? = null,
)
