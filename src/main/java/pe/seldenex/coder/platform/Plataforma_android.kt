/*
 * Builds a Ktor HTTP client on the OkHttp engine with fixed timeouts and a 20-second ping, then
 * applies the caller's settings after that engine setup.
 */
package pe.seldenex.coder.platform

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

import java.util.concurrent.TimeUnit

fun crearHttpClient(ajustes: HttpClientConfig<*>.() -> Unit): HttpClient = HttpClient(OkHttp) {
    engine {
        config {
            connectTimeout(30, TimeUnit.SECONDS)
            // Reads and writes may wait up to 300 seconds, so slow or long-silent responses don't
            // fail at the 30-second connect limit.
            readTimeout(300, TimeUnit.SECONDS)
            writeTimeout(300, TimeUnit.SECONDS)
            pingInterval(20, TimeUnit.SECONDS)
        }
    }
    ajustes()
}
