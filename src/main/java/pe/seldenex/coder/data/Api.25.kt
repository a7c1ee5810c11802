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

class Api(val client: HttpClient) {

    suspend fun uso(): List<UsageItem> =
        check(client.get("$base/api/usage") { auth() }).body()

    suspend fun cancelarLogin(id: String): JsonObject =
        check(client.delete("$base/api/accounts/$id/login") { auth() }).body()

    // POST with an empty JSON object as the body
    suspend fun liberarLimite(id: String): JsonObject =
        check(client.post("$base/api/accounts/$id/clear-limit") {
            // The explicit JsonElement type argument makes Ktor serialize the body with
            // JsonElement's serializer, so the empty object goes out as {} under the JSON content
            // type.
            auth(); contentType(ContentType.Application.Json); setBody<JsonElement>(JsonObject(emptyMap()))
        }).body()

}
