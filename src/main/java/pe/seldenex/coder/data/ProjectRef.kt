/*
 * Serializable pair of an id and a display name for a project.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectRef(val id: String, val name: String)
