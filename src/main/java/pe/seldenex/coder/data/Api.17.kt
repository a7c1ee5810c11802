package pe.seldenex.coder.data

import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// This file shows part of the class Api: the requests that create and edit scheduled items.
// Members used here but declared elsewhere in the class:
//   val base: String
//   val client: HttpClient
//   private fun auth(builder: HttpRequestBuilder)
//   private suspend fun check(r: HttpResponse): HttpResponse
class Api {

    /**
     * The body is passed as JsonElement so the JsonElement serializer is used for it, and check
     * sees the response before body() decodes it as Programado.
     */
    suspend fun crearProgramado(cuerpo: JsonObject): Programado =
        check(client.request("$base/api/programados") { method = HttpMethod.Post; auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(cuerpo) }).body()

    /**
     * Same as crearProgramado, but sends PATCH to the item's own path.
     */
    suspend fun editarProgramado(id: String, cuerpo: JsonObject): Programado =
        check(client.request("$base/api/programados/$id") { method = HttpMethod.Patch; auth(this); contentType(ContentType.Application.Json); setBody<JsonElement>(cuerpo) }).body()

}
