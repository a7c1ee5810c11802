package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Api(val client: HttpClient) {

    // ---------- Endpoints ----------

    /** Renueva la sesion: POST a /auth/refresh con un cuerpo JSON vacio. */
    suspend fun renovar(): AuthResult {
        val r = client.request {
            url("$base/auth/refresh")
            auth()
            contentType(ContentType.Application.Json)
            // The body is an empty JSON object sent as a JsonElement, matching the JSON content
            // type set above.
            setBody<JsonElement>(JsonObject(emptyMap()))
            method = HttpMethod.Post
        }
        // The response goes through check before its body is read as AuthResult.
        return check(r).body()
    }
    suspend fun me(): Me = getJson("/api/me")
    suspend fun chats(): List<ChatView> = getJson("/api/chats")
    /**
     * The after parameter is sent only when positive; the default 0 or a negative value leaves it
     * out of the request.
     */
    suspend fun chat(id: String, after: Long = 0): ChatDetail =
        getJson("/api/chats/$id") { if (after > 0) parameter("after", after) }
}
