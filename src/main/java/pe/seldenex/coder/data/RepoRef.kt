package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Referencia a un repo, con carpeta y rama opcionales. */
@Serializable
data class RepoRef(
    val repo: String,
    val dir: String = "",
    val rama: String? = null,
)
