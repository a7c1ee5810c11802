package pe.seldenex.coder.data

import io.ktor.client.HttpClient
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

class Api(
    val client: HttpClient,
) {

    /**
     * If nombre and prioridad are both null, an empty JSON object is still sent as the PATCH body.
     */
    suspend fun editarCuenta(id: String, nombre: String?, prioridad: Int?): AccountInfo {
        // Only the fields that were given are sent.
        val body: JsonElement = buildJsonObject {
            if (nombre != null) put("label", nombre)
            if (prioridad != null) put("priority", prioridad)
        }
        val response = client.request("$base/api/accounts/$id") {
            auth(this)
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Patch
        }
        return check(response).body()
    }

    /**
     * The response body is returned as a raw JsonObject rather than AccountInfo, and no request
     * body is sent.
     */
    suspend fun borrarCuenta(id: String): JsonObject {
        // Same account URL as editarCuenta; only the HTTP method differs.
        val response = client.request("$base/api/accounts/$id") {
            auth(this)
            method = HttpMethod.Delete
        }
        return check(response).body()
    }

}
