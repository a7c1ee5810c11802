package pe.seldenex.coder.data

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api(private val cfg: ConfigStore?) {

    /**
     * `POST /api/accounts/{id}/login`: reinicia el login del agente.
     * Manda un BODY JSON vacío (`{}`).
     */
    suspend fun reiniciarLogin(id: String): JsonObject {
        val r = client.request {
            url("${getBase()}/api/accounts/$id/login")
            auth(this)
            contentType(ContentType.Application.Json)
            // The explicit JsonElement type argument is the type the body is serialized as, so the
            // empty object is sent as JSON rather than handled as a plain map.
            setBody<JsonElement>(JsonObject(emptyMap()))   // body `{}`
            method = HttpMethod.Post
        }
        return check(r).body()
    }

    /**
     * `GET /api/accounts/{id}/login`: consulta el estado del login actual.
     */
    suspend fun estadoLogin(id: String): LoginStatus = getJson("/api/accounts/$id/login")

    /**
     * `POST /api/accounts/{id}/login/input`: manda `texto` como campo `text`
     * al prompt del login.
     */
    suspend fun escribirLogin(id: String, texto: String): JsonObject {
        // Declared as JsonElement so setBody serializes it the same way as the login reset body.
        // buildJsonObject escapes texto, so quotes or newlines still give valid JSON.
        val body: JsonElement = buildJsonObject { put("text", texto) }
        val r = client.request {
            url("${getBase()}/api/accounts/$id/login/input")
            auth(this)
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Post
        }
        return check(r).body()
    }

}
