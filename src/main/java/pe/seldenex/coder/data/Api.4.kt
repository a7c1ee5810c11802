package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Cliente HTTP tipado. El token de sesión se guarda en memoria.
class Api(val base: String) {
    val client = HttpClient { install(ContentNegotiation) { json(json) } }
    private var token: String? = null

    fun setToken(t: String) { token = t }
    /**
     * With no token set, the request goes out without an Authorization header instead of failing.
     */
    private fun auth(b: HttpRequestBuilder) { token?.let { b.bearerAuth(it) } }

    private suspend fun check(r: HttpResponse): HttpResponse {
        // Any status of 400 or above becomes an ApiException carrying the code and the response
        // body read as text, so callers never deserialize an error body.
        if (r.status.value >= 400) throw ApiException(r.status.value, r.body<String>())
        return r
    }

    // --- chats ---
    suspend fun crearChat(
        cli: String,
        projectId: String?,
        accountId: String?,
        mode: String?,
        model: String?,
        repo: String?,
    ): ChatView = client.post("$base/api/chats") {
        auth(this); contentType(ContentType.Application.Json)
        setBody<JsonElement>(buildJsonObject {
            put("cli", cli)
            // Null arguments are left out of the JSON entirely rather than sent as null.
            projectId?.let { put("projectId", it) }
            repo?.let { put("repo", it) }
            accountId?.let { put("accountId", it) }
            mode?.let { put("mode", it) }
            model?.let { put("model", it) }
        })
    }.let { check(it) }.body()

    suspend fun editarChat(id: String, cambios: JsonObject): ChatView = client.patch("$base/api/chats/$id") {
        // The changes object is sent unchanged as the PATCH body.
        auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(cambios)
    }.let { check(it) }.body()

}
