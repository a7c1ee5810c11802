package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * Every URL is built as "$base/api/...", so base should not end with a slash.
 */
class Api(
    val base: String,
    val client: HttpClient,
) {

    /** Lista los archivos de [ruta] en el chat. */
    suspend fun archivos(chatId: String, ruta: String): List<FileEntry> =
        check(client.get("$base/api/chats/$chatId/files") {
            auth()
            // The path goes as a query parameter, which Ktor encodes, so slashes and spaces in
            // ruta reach the server intact.
            parameter("path", ruta)
        }).body<List<FileEntry>>()

    /** Lee el contenido de un archivo como texto. */
    suspend fun archivoTexto(chatId: String, ruta: String): String =
        check(client.get("$base/api/chats/$chatId/file") {
            auth()
            parameter("path", ruta)
        }).bodyAsText()

    /**
     * Sube los archivos al servidor en una sola petición multipart y devuelve lo que
     * el servidor informa de cada uno.
     */
    suspend fun subir(files: List<PickedFile>): List<Uploaded> {
        // An empty list returns before any request is made, so no multipart body without parts is
        // ever sent.
        if (files.isEmpty()) return emptyList()
        return check(client.submitFormWithBinaryData(
            url = "$base/api/uploads",
            formData = formData {
                for (f in files) {
                    val bytes = f.bytes
                    // Every file becomes its own "file" part, in list order.
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, f.mime)
                        // Las comillas romperían el valor de filename
                        val safe = f.name.replace("\"", "")
                        append(HttpHeaders.ContentDisposition, "filename=\"$safe\"")
                    })
                }
            },
        ) {
            auth()
        }).body<List<Uploaded>>()
    }

    suspend fun cuentas(): List<AccountInfo> =
        check(client.get("$base/api/accounts") {
            auth()
        }).body<List<AccountInfo>>()

}
