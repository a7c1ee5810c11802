package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class Api {
    val client = HttpClient {
        // Unknown response fields are ignored, so extra server fields do not break decoding;
        // encodeDefaults also writes properties left at their default values.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true }) }
    }

    /**
     * The reply goes through check before decoding and is read as a raw JsonObject, not a typed
     * model.
     */
    suspend fun borrarBolsa(id: String): JsonObject =
        check(client.delete("$base/api/bolsas/$id") { auth(this) }).body()

    // Errores que duermen junto a tu guardián.
    suspend fun avisosGuardian(): List<AvisoGuardian> =
        check(client.get("$base/api/guardian") { auth(this) }).body()

    // Entregables, opcionalmente filtrados por proyecto.
    suspend fun entregables(projectId: String? = null): List<Entregable> =
        check(client.get("$base/api/entregables") { auth(this); projectId?.let { parameter("project", it) } }).body()

    suspend fun programados(): List<Programado> =
        check(client.get("$base/api/programados") { auth(this) }).body()

}
