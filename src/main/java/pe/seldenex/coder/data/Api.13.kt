package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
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
     * Extra response fields are ignored rather than failing decoding, and null properties are
     * omitted when encoding classes.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    val client = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        // A whole request may take up to 60 seconds; connecting must finish within 15.
        install(HttpTimeout) { requestTimeoutMillis = 60_000; connectTimeoutMillis = 15_000; socketTimeoutMillis = 60_000 }
    }

    suspend fun decidirReporte(id: String, decision: String, nota: String?): ReporteInfo {
        // nota is left out of the body entirely when null.
        val data: JsonElement = buildJsonObject { put("decision", decision); if (nota != null) put("nota", nota) }
        return client.post("$base/api/reportes/$id/decision") { auth(this); contentType(ContentType.Application.Json); setBody(data) }
            .let { check(it).body() }
    }

    suspend fun asignarProyectoReporte(id: String, projectId: String?): ReporteInfo {
        // A null projectId is sent as an explicit JSON null, not left out, unlike nota in
        // decidirReporte.
        val data: JsonElement = buildJsonObject { put("projectId", projectId) }
        return client.post("$base/api/reportes/$id/proyecto") { auth(this); contentType(ContentType.Application.Json); setBody(data) }
            .let { check(it).body() }
    }

    // Webhooks
    suspend fun webhooks(): List<WebhookInfo> =
        client.get("$base/api/webhooks") { auth(this) }.let { check(it).body() }

}
