package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Cliente HTTP contra el servicio web del servidor.
 */
class Api(val client: HttpClient) {

    // ── Chats ───────────────────────────────────────────────────────────

    /** Borra el chat en la nube. */
    suspend fun borrarChat(id: String): JsonObject =
        check(client.delete { url(base + "/api/chats/$id"); auth() }).body()

    /**
     * Envía un mensaje de texto al chat junto con los identificadores de
     * los archivos subidos.
     */
    suspend fun enviar(id: String, texto: String, uploads: List<String>): JsonObject =
        check(client.post {
            url(base + "/api/chats/$id/messages"); auth()
            // Content negotiation picks the JSON converter from this header, so it is set before
            // the body.
            contentType(ContentType.Application.Json)
            // The explicit JsonElement type argument tells Ktor which serializer to use for the
            // body.
            setBody<JsonElement>(buildJsonObject {
                put("text", texto)
                // Each upload id becomes a JSON string in order; an empty list still sends an
                // empty array.
                put("uploads", JsonArray(uploads.map { JsonPrimitive(it) }))
            })
        }).body()
}
