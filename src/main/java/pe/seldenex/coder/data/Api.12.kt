package pe.seldenex.coder.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonObject

/**
 * Every call applies auth and passes the response through check before decoding the body. Paths
 * are appended as "/api/...", so base should not end with a slash.
 */
class Api(val base: String, val client: HttpClient) {

  // memoria
  suspend fun borrarMemoria(projectId: String, memId: String): JsonObject =
    check(client.delete("$base/api/projects/$projectId/memory/$memId") { auth(this) }).body()
  /** Descarga el archivo adjunto. */
  suspend fun adjunto(id: String): ByteArray =
    check(client.get("$base/api/uploads/$id") { auth(this) }).body()
  // buscador
  suspend fun buscar(q: String): Busqueda =
    check(client.get("$base/api/search") { auth(this); parameter("q", q) }).body()
  // reportes — consulta en solo lectura
  suspend fun reportes(): List<ReporteInfo> =
    check(client.get("$base/api/reportes") { auth(this) }).body()
  /**
   * The id is placed in the path as given, so it must be a single path segment.
   */
  suspend fun reporte(id: String): ReporteInfo =
    check(client.get("$base/api/reportes/$id") { auth(this) }).body()
}
