package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {

    /**
     * Unknown response keys are skipped, so extra server fields don't break decoding. With
     * explicitNulls off, null properties are left out when encoding, and absent nullable keys
     * decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    val client = HttpClient {
        // The body() calls below decode through this plugin with these Json settings.
        install(ContentNegotiation) { json(json) }
    }

    // --- Omnia: tokens ---

    // Only the tokens that are given go into the body; the request is a PUT.
    suspend fun guardarOmnia(mcpToken: String?, gitToken: String?): OmniaInfo {
        // With both tokens null the body is an empty JSON object, and the PUT is still sent.
        val cuerpo: JsonElement = buildJsonObject {
            if (mcpToken != null) put("mcpToken", mcpToken)
            if (gitToken != null) put("gitToken", gitToken)
        }
        return check(client.put("${getBase()}/api/omnia") {
            auth(); contentType(ContentType.Application.Json); setBody(cuerpo)
        }).body()
    }

    suspend fun reposOmnia(): List<RepoInfo> =
        check(client.get("${getBase()}/api/omnia/repos") { auth() }).body()

    // --- Nodos ---

    suspend fun nodos(): NodesInfo =
        check(client.get("${getBase()}/api/nodes") { auth() }).body()

}
