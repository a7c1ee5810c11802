package pe.seldenex.coder.data

import io.ktor.client.HttpClient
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

class Api {

    val client: HttpClient

    suspend fun guardarAjustes(s: Settings): Settings {
        // Only these three fields of s go into the request body; any other field of Settings is
        // not sent.
        val body: JsonElement = buildJsonObject {
            put("autoSwitch", s.autoSwitch)
            put("relevoAtPct", s.relevoAtPct)
            put("queueWhenExhausted", s.queueWhenExhausted)
        }
        val r = client.put("$base/api/settings") {
            auth(this)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // Returns the Settings decoded from the response, not the s passed in.
        return check(r).call.body()
    }

    suspend fun mcp(): List<McpServer> {
        val r = client.get("$base/api/mcp") { auth(this) }
        return check(r).call.body()
    }

    /**
     * cuerpo is sent unchanged; no fields are added or validated here.
     */
    suspend fun agregarMcp(cuerpo: JsonObject): McpServer {
        // Sent as a JsonElement body
        val element: JsonElement = cuerpo
        val r = client.post("$base/api/mcp") {
            auth(this)
            contentType(ContentType.Application.Json)
            setBody(element)
        }
        return check(r).call.body()
    }

}
