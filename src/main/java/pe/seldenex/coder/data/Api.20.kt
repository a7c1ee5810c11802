package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// This file shows part of the class Api: the calls that revoke a migration,
// query the doorman summary and ask the doorman a question. The rest of the
// class is declared in other parts. Members used here and declared elsewhere:
//   val base: String
//   private fun HttpRequestBuilder.auth()
//   private suspend fun check(r: HttpResponse): HttpResponse
class Api(val client: HttpClient) {

    suspend fun revocarMigracion(id: String): JsonObject = check(client.delete("$base/api/migraciones/$id") { auth() }).body()

    /**
     * A blank q and a false forzar are left out of the query entirely; forzar is sent as "1" when
     * set.
     */
    suspend fun portero(q: String = "", forzar: Boolean = false): PorteroResumen =
        check(client.get("$base/api/portero") { auth(); if (q.isNotBlank()) parameter("q", q); if (forzar) parameter("forzar", "1") }).body()

    suspend fun preguntarPortero(pregunta: String): String {
        val body: JsonElement = buildJsonObject { put("pregunta", pregunta) }
        // The response passes through check before its body is decoded.
        val r = check(client.post("$base/api/portero/preguntar") { auth(); contentType(ContentType.Application.Json); setBody(body) })
        // A missing "respuesta" key gives an empty string. A JSON null gives the text "null", and
        // an object or array makes jsonPrimitive throw.
        return r.body<JsonObject>()["respuesta"]?.jsonPrimitive?.content.orEmpty()
    }

}
