package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api(
    val client: HttpClient,
) {
    // Creates a webhook; projectId is only sent when present.
    suspend fun crearWebhook(nombre: String, projectId: String?): WebhookInfo {
        val body = buildJsonObject { put("nombre", nombre); if (projectId != null) put("projectId", projectId) }
        // The body is declared as JsonElement, so Ktor picks the serializer for that type rather
        // than for a data class. Auth is added inside each request builder.
        return check(client.post("$base/api/webhooks") { auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(body) })
            .body<WebhookInfo>()
    }
    /**
     * The delete response is decoded as an untyped JsonObject, so callers read its fields by key.
     */
    suspend fun borrarWebhook(id: String): JsonObject =
        check(client.delete("$base/api/webhooks/${id}") { auth(this) }).body<JsonObject>()

    // ── Bolsas ────────────────────────────────────────────────────────────────
    suspend fun bolsas(): List<Bolsa> = check(client.get("$base/api/bolsas") { auth(this) }).body<List<Bolsa>>()
}
