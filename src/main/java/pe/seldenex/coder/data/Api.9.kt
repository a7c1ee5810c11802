package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every call applies auth() and passes the response through check() before its body is read.
 */
class Api(val client: HttpClient) {

    /** POST /api/projects/:id/repos — {repo, branch?}. */
    suspend fun agregarRepoProyecto(id: String, repo: String, rama: String?): JsonObject =
        check(client.post("$base/api/projects/$id/repos") {
            auth()
            contentType(ContentType.Application.Json)
            setBody<JsonElement>(buildJsonObject {
                put("repo", repo)
                // The branch key is left out entirely when rama is null, so the body never carries
                // a JSON null for it.
                rama?.let { put("branch", it) }
            })
        }).body()

    /** DELETE /api/projects/:id/repos/:dir (dir escapado). */
    suspend fun quitarRepoProyecto(id: String, dir: String): JsonObject =
        check(client.delete("$base/api/projects/$id/repos/${dir.encodeURLParameter()}") {
            auth()
        }).body()

    /** GET /api/projects/:id/repos/status */
    suspend fun estadoReposProyecto(id: String): List<RepoStatus> =
        check(client.get("$base/api/projects/$id/repos/status") {
            auth()
        }).body()
}
