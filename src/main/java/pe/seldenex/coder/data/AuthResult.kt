package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Resultado de autenticación: token y usuario. */
@Serializable
data class AuthResult(val token: String, val user: User)
