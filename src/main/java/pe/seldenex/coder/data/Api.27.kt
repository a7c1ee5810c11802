package pe.seldenex.coder.data

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part of the Api class: the requests that enable, disable or delete an MCP server
// and that fetch the omnia info. The members used here are declared in other parts:
//   val base: String
//   val client: HttpClient
//   private fun HttpRequestBuilder.auth()
//   private suspend fun check(r: HttpResponse): HttpResponse
class Api {

    /**
     * Sends only {"enabled": activo} as the JSON body, serialized as a JsonElement because of the
     * type argument. The reply passes through check before it is decoded as an McpServer.
     */
    suspend fun activarMcp(id: String, activo: Boolean): McpServer = check(
        client.patch("$base/api/mcp/$id") { auth(); contentType(ContentType.Application.Json); setBody<JsonElement>(buildJsonObject { put("enabled", activo) }) }
    ).body()

    /**
     * The reply is decoded as a JsonObject, so the server must answer the delete with a JSON
     * object body.
     */
    suspend fun borrarMcp(id: String): JsonObject = check(
        client.delete("$base/api/mcp/$id") { auth() }
    ).body()

    suspend fun omnia(): OmniaInfo = check(client.get("$base/api/omnia") { auth() }).body()
}
