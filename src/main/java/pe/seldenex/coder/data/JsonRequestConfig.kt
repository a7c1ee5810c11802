package pe.seldenex.coder.data

import io.ktor.client.request.HttpRequestBuilder

/**
 * As a function object, this singleton fits any HttpRequestBuilder configuration lambda.
 */
object JsonRequestConfig : (HttpRequestBuilder) -> Unit {
    // Default request configuration: leaves the request unchanged.
    override fun invoke(builder: HttpRequestBuilder) {
    }
}
