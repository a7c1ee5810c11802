package pe.seldenex.coder.data

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Suspending request functions for projects and migrations: each builds a
// request, sends it, checks the response and reads the body. The class also
// uses these members, declared elsewhere in it:
//   val client: HttpClient
//   val base: String
//   private fun HttpRequestBuilder.auth()
//   private suspend fun check(r: HttpResponse): HttpResponse
class Api(private val tokenProvider: () -> String?, private val baseUrl: String) {
    /**
     * check() runs before body(), so a rejected response is never decoded as the list.
     */
    suspend fun migraciones(projectId: String): List<MigracionInfo> =
        check(client.get("$base/api/projects/$projectId/migracion") { auth() }).body()

    suspend fun crearMigracion(projectId: String): MigracionCreada =
        check(client.post("$base/api/projects/$projectId/migracion") {
            // The body is an empty JSON object {} with a JSON content type, not an absent body;
            // the explicit JsonElement type picks that serializer.
            auth(); contentType(ContentType.Application.Json); setBody<JsonElement>(JsonObject(emptyMap()))
        }).body()

    /** Envía el CLI y la cuenta de IA elegidos (solo los que no son nulos) y devuelve el proyecto. */
    suspend fun iaProyecto(id: String, cli: String?, accountId: String?): Project =
        check(client.put("$base/api/projects/$id/ia") {
            auth(); contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject {
                // A null argument leaves its key out entirely rather than sending a JSON null, so
                // with both null the body is just {}.
                if (cli != null) put("cli", cli)
                if (accountId != null) put("accountId", accountId)
            })
        }).body()
}
