/*
 * Serializable repository record needing only fullName; a missing private flag decodes as true.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class RepoInfo(
    val fullName: String,
    val name: String = "",
    val description: String = "",
    val `private`: Boolean = true,
    val empty: Boolean = false,
    val updatedAt: String? = null,
)
