package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Paths are appended to base by plain string concatenation, so every path starts with "/" and base
 * must not end with one, or the URL gets a double slash.
 */
class Api(
    val base: String,
    val client: HttpClient,
) {
    // Sends an authenticated JSON request; any method other than POST, PUT or PATCH
    // is sent as a DELETE without body. A missing body is sent as an empty object.
    private suspend inline fun <reified T> sendJson(method: String, path: String, body: JsonElement? = null): T {
        val response = when (method) {
            "POST" -> client.post(base + path) {
                auth(this)
                contentType(ContentType.Application.Json)
                setBody(body ?: JsonObject(emptyMap()))
            }
            "PUT" -> client.put(base + path) {
                auth(this)
                contentType(ContentType.Application.Json)
                setBody(body ?: JsonObject(emptyMap()))
            }
            "PATCH" -> client.patch(base + path) {
                auth(this)
                contentType(ContentType.Application.Json)
                setBody(body ?: JsonObject(emptyMap()))
            }
            else -> client.delete(base + path) {
                auth(this)
            }
        }
        // The response goes through check before decoding; because T is reified, the caller's
        // expected type chooses what the body is decoded into.
        return check(response).body()
    }

    fun getUrlIngresoOmnia(): String = "$base/auth/login"

    suspend fun ingresarConClave(email: String, password: String): AuthResult {
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }
        // T is inferred as AuthResult from this function's return type.
        return sendJson("POST", "/auth/password", body)
    }
}
