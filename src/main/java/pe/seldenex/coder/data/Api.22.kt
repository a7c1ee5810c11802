package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This excerpt of the class holds the account create and move requests.
// Members used here but declared elsewhere in the class:
//   val base: String
//   private fun auth(builder: HttpRequestBuilder)
//   private suspend fun check(response: HttpResponse): HttpResponse
class Api(
    val client: HttpClient,
) {

    // ===== Multi-cuenta =====

    suspend fun crearCuenta(plataforma: String, nombre: String?, nodeId: String? = null): AccountInfo {
        val body: JsonElement = buildJsonObject {
            put("platform", plataforma)
            // A null label or nodeId is left out of the body entirely, unlike moverCuenta, which
            // sends an explicit JSON null.
            if (nombre != null) put("label", nombre)
            if (nodeId != null) put("nodeId", nodeId)
        }
        // The response passes through check before body() decodes it into AccountInfo.
        return check(
            client.request(base + "/api/accounts") {
                method = HttpMethod.Post; auth(this); contentType(ContentType.Application.Json)
                setBody(body)
            },
        ).body()
    }

    /** nodeId null => se envía nodeId: null en el body. */
    suspend fun moverCuenta(id: String, nodeId: String?): AccountInfo {
        // The nodeId key is always present here, so the request carries either a value or an
        // explicit null.
        val body: JsonElement = buildJsonObject { put("nodeId", nodeId) }
        return check(
            client.request(base + "/api/accounts/$id") {
                method = HttpMethod.Patch; auth(this); contentType(ContentType.Application.Json)
                setBody(body)
            },
        ).body()
    }
}
