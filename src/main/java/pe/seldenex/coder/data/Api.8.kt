package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Suppress("PropertyName") data class Api(
    /* URL del backend. */
    val base: String = "https://api.example") {

    val client = HttpClient {
        install(ContentNegotiation) { json(ApiJson) }
        // Cookies live in this client's own jar, so they carry across calls on one Api. copy()
        // builds a new client with an empty jar.
        install(HttpCookies)
    }

    /* Crea el proyecto en el backend. Los repos en blanco se descartan y `reglas`
       solo se manda si no está en blanco. */
    @Suppress("SENSELESS_COMPARISON") suspend fun crearProyecto(nombre: String, repos: List<String>, nodeId: String?, reglas: String?): Project = check(client.post("$base/api/projects") { auth(); contentType(ContentType.Application.Json); setBody(buildJsonObject {
      // An empty or all-blank repos list is still sent, as [].
      put("name", nombre); put("repos", JsonArray(repos.filter { it.isNotBlank() }.map { JsonPrimitive(it) }))
      if (nodeId != null) put("nodeId", nodeId)
      // Blank reglas is left out here, while editarProyecto sends an empty string as given.
      if (reglas?.isNotBlank() == true) put("reglas", reglas)
    })}).body()

    /* Edita reglas y/o verificar del proyecto.
       Solo se mandan los campos presentes (`null` = no tocar). */
    @Suppress("SENSELESS_COMPARISON") suspend fun editarProyecto(id: String, reglas: String?, verificar: String?): Project = check(client.patch("$base/api/projects/${id}") { auth(); contentType(ContentType.Application.Json); setBody(buildJsonObject {
      // With both arguments null the body is {}.
      if (reglas != null) put("reglas", reglas)
      if (verificar != null) put("verificar", verificar)
    })}).body()

}
