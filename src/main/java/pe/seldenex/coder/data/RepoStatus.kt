package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Un repo con su estado local. */
@Serializable
data class RepoStatus(
    val repo: String,
    val dir: String = "",
    val ramaPedida: String? = null,
    val clonado: Boolean = false,
    val rama: String? = null,
    val sinCommit: Int = 0,
    val sinSubir: Int = 0,
    val ultimo: String? = null,
)
