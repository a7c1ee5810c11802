package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {
    val client = HttpClient {
        // Unknown keys are skipped so MemoryItem lists still decode when responses carry extra
        // fields.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(WebSockets)
        followRedirects = true
    }

    suspend fun harness(): JsonObject =
        check(client.get("$base/api/harness") { auth() }).body()

    suspend fun guardarHarness(base: String): JsonObject =
        check(client.put("${this.base}/api/harness") {
            auth(); contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject { put("base", base) })
        }).body()

    suspend fun memoria(projectId: String): List<MemoryItem> =
        check(client.get("$base/api/projects/$projectId/memory") { auth() }).body()

}
