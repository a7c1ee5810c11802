package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Estado de cada cuenta y su consumo en las últimas 5 h y 7 días. */
@Serializable
data class UsageItem(
    val id: String,
    val platform: String,
    val label: String,
    val status: String = "pending",
    val limitedUntil: Long? = null,
    val lastError: String? = null,
    val priority: Int = 0,
    val lastUsed: Long? = null,
    val last5h: UsageSum = UsageSum(),
    val last7d: UsageSum = UsageSum(),
    val chats: Int = 0,
    /** Nodo al que está ligada la cuenta; null si no tiene ninguno. */
    val nodeId: String? = null,
)
