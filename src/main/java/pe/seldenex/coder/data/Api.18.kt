package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// This file shows part of the Api class: its scheduled-job requests, which
// delete and run scheduled entries over HTTP. The member used here that is
// declared in another part of the class:
//   suspend fun check(response: HttpResponse): HttpResponse
class Api(private val tokenProvider: () -> String?) {
    val base = NetConfig.base()
    val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                // Nulls are left out when encoding, and missing nullable fields decode as null.
                explicitNulls = false
            })
        }
    }

    private fun auth(builder: HttpRequestBuilder) {
        // With a null token, the request goes out without an Authorization header.
        tokenProvider()?.let { builder.headers { append(HttpHeaders.Authorization, "Bearer $it") } }
    }

    // ---- programados ----

    suspend fun borrarProgramado(id: String): JsonObject {
        val response: HttpResponse = client.delete("$base/api/programados/$id") { auth(this) }
        // The response goes through check before its body is decoded as a JsonObject.
        return check(response).body()
    }

    suspend fun ejecutarProgramado(id: String): JsonObject {
        val response: HttpResponse = client.post("$base/api/programados/$id/ejecutar") {
            auth(this)
            contentType(ContentType.Application.Json)
            // The explicit JsonElement type picks the JSON serializer, so this POST carries an
            // empty {} object rather than no body.
            setBody<JsonElement>(JsonObject(emptyMap()))
        }
        return check(response).body()
    }

}
