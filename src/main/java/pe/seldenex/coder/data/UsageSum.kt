/*
 * Serializable record of totals, where every field defaults to zero.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class UsageSum(val i: Long = 0, val o: Long = 0, val c: Long = 0, val usd: Double = 0.0, val turns: Int = 0)
