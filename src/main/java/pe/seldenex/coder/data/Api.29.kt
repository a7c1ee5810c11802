package pe.seldenex.coder.data

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {

    // Enables or disables a node with a PATCH carrying {"enabled": activo}.
    suspend fun activarNodo(id: String, activo: Boolean): JsonObject {
        val path = "/api/nodes/" + id
        val body: JsonElement = buildJsonObject { put("enabled", activo) }
        val response = client.request(base + path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Patch
        }
        // The reply is returned as raw JsonObject, untyped, unlike the other calls here.
        return check(response).body()
    }

    /**
     * A plain GET without a body, so no content type is set here.
     */
    suspend fun respaldoProyecto(id: String): BackupInfo {
        val path = "/api/projects/" + id + "/backup"
        val response = client.request(base + path) {
            auth()
            method = HttpMethod.Get
        }
        return check(response).body()
    }

    // Restores a project; the node is only sent when one is given.
    suspend fun restaurarProyecto(id: String, nodeId: String?): RestoreResult {
        val path = "/api/projects/" + id + "/restore"
        // With a null nodeId this builds an empty object, so the request still carries a JSON body
        // "{}" rather than none.
        val body: JsonElement = buildJsonObject {
            if (nodeId != null) {
                put("nodeId", nodeId)
            }
        }
        val response = client.request(base + path) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Post
        }
        return check(response).body()
    }
}
