/*
 * Bundles a project with its chats, resume, memory count and repos for serialization; missing
 * fields decode to their defaults.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjectDetail(
    val project: Project,
    val chats: List<ChatView> = emptyList(),
    val resume: Resume? = null,
    val memoryCount: Int = 0,
    val repos: List<RepoRef> = emptyList(),
)
