package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * This file holds part of the Api class: the requests that stop a chat and
 * ask for a chat's handover ("relevo"). The members used here but declared
 * in other parts are:
 *
 *   fun HttpRequestBuilder.auth()
 *   suspend fun check(r: HttpResponse): HttpResponse
 */
class Api(
    val base: String,
    val client: HttpClient,
) {
    suspend fun detener(id: String): JsonObject =
        check(client.post("$base/api/chats/$id/stop") {
            auth()
            contentType(ContentType.Application.Json)
            // Sends an empty JSON object, {}, so the body matches the declared JSON content type;
            // the JsonElement type argument selects the serializer used to encode it.
            setBody<JsonElement>(JsonObject(emptyMap()))
        }).body()

    /** Pide el relevo del chat; accountId y cli solo se envían si no son
     *  nulos. */
    suspend fun relevo(
        id: String,
        motivo: String,
        accountId: String? = null,
        cli: String? = null,
        mantenerSesion: Boolean = false,
    ): ChatView =
        check(client.post("$base/api/chats/$id/relevo") {
            auth()
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject {
                put("reason", motivo)
                // Null values are left out of the object entirely rather than sent as JSON null.
                if (accountId != null) put("accountId", accountId)
                if (cli != null) put("cli", cli)
                // keepSession is always sent, false unless the caller asks otherwise.
                put("keepSession", mantenerSesion)
            })
        }).body()

}
