package pe.seldenex.coder.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {

    // Sends the decision taken on a pending approval.
    suspend fun decidir(aprobacionId: String, decision: String): JsonObject {
        val path = "/api/approvals/$aprobacionId"
        // The body is a one-field JSON object; decidir("7", "x") posts {"decision":"x"} to
        // /api/approvals/7.
        val body: JsonElement = buildJsonObject { put("decision", decision) }
        val response = client.post(base + path) {
            auth()
            // The JSON content type lets the client pick a JSON serializer for the JsonElement
            // body.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return check(response).body()
    }

    suspend fun estado(chatId: String): JsonObject {
        val path = "/api/chats/$chatId/state"
        val response = client.get(base + path) {
            auth()
        }
        return check(response).body()
    }

    suspend fun proyectos(): List<Project> {
        val response = client.get(base + "/api/projects") {
            auth()
        }
        // body() decodes into the declared return type, so this response must be a JSON array of
        // Project.
        return check(response).body()
    }

    suspend fun proyecto(id: String): ProjectDetail {
        val path = "/api/projects/$id"
        val response = client.get(base + path) {
            auth()
        }
        return check(response).body()
    }
}
