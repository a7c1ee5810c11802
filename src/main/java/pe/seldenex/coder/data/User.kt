package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** `role` = "admin" → el usuario es administrador. */
@Serializable
data class User(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String = "member",
) {
    /** Inicial en mayúscula del nombre o, si falta o está en blanco, del email. */
    val inicial: String get() = (name?.takeIf { it.isNotBlank() } ?: email).take(1).uppercase()
    /**
     * Exact, case-sensitive match: "Admin" or "admin " does not count as administrator.
     */
    val esAdmin: Boolean get() = role == "admin"
}
