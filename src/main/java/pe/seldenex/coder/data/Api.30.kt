package pe.seldenex.coder.data

import io.ktor.client.HttpClient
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

/**
 * Cliente de la API.
 */
class Api(
    val client: HttpClient,
) {

    //respaldos y equipo 

    suspend fun respaldos(): BackupsEstado =
        check(client.get("$base/api/backups") { auth() }).body()

    /** Lanza un respaldo forzado ahora. */
    suspend fun respaldarAhora(): JsonObject =
        check(client.post("$base/api/backups/run") {
            auth()
            // Declares the body as JSON so the client's content negotiation serializes it.
            contentType(ContentType.Application.Json)
            // Sends the body {"force": true}; the explicit JsonElement type argument picks the
            // serializer for the request body.
            setBody<JsonElement>(buildJsonObject { put("force", true) })
        }).body()

    suspend fun equipo(): TeamInfo =
        check(client.get("$base/api/team") { auth() }).body()

}
