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

class Api(tokens: Tokens) {

    /** Trae cambios de todos los repos del proyecto. */
    suspend fun traerCambiosProyecto(id: String): JsonObject = check(client.post("$base/api/projects/$id/repos/pull") {
        auth()
        // An empty JSON object is sent as the body, typed as JsonElement so the JsonElement
        // serializer is used.
        contentType(ContentType.Application.Json); setBody<JsonElement>(JsonObject(emptyMap()))
    }).body()

    /** Mueve el proyecto a otro nodo. */
    suspend fun moverProyecto(id: String, nodeId: String): JsonObject = check(client.post("$base/api/projects/$id/move") {
        auth()
        contentType(ContentType.Application.Json)
        // The body holds one field: nodeId "n2" is sent as {"nodeId":"n2"}.
        setBody<JsonElement>(buildJsonObject { put("nodeId", nodeId) })
    }).body()

    /** Lista de servidores. */
    suspend fun servidores(): List<ServerOpt> = check(client.get("$base/api/servers") {
        // A GET carries no body, so no content type is set.
        auth()
    }).body()
}
