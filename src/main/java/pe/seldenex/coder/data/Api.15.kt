package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Api {

    val client: HttpClient

    // ──────────────────────────────────
    // BOLSAS (crear / editar)
    // ──────────────────────────────────
    suspend fun crearBolsa(cuerpo: JsonObject?): Bolsa {
        val resp = client.post(getBase() + "/api/bolsas") {
            auth(this)
            contentType(ContentType.Application.Json)
            // Sin cuerpo se envía un objeto JSON vacío.
            setBody<JsonElement>(cuerpo ?: JsonObject(emptyMap()))
        }
        // The response goes through check before it is decoded as Bolsa, and the same holds for
        // editing.
        return check(resp).body()
    }

    suspend fun editarBolsa(id: String, cuerpo: JsonObject?): Bolsa {
        // The id is appended to the path without encoding, so it must be a single segment with no
        // '/' in it.
        val resp = client.patch(getBase() + "/api/bolsas/" + id) {
            auth(this)
            contentType(ContentType.Application.Json)
            // Sin cuerpo se envía un objeto JSON vacío.
            setBody<JsonElement>(cuerpo ?: JsonObject(emptyMap()))
        }
        return check(resp).body()
    }
}
