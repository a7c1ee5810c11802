/*
 * Sheet that collects a name, a kind (command or URL), a destination and extra lines, then posts
 * them to the host as a global MCP server. cuerpoMcp turns the form into JSON. The kind picks the
 * separator for the extra lines and decides which fields are sent. On success the sheet closes and
 * agregado receives the created server; an ApiError is shown instead.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import pe.seldenex.coder.data.ApiError
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.McpServer

/** Nuevo servidor MCP global: por comando (con sus variables) o por URL (con sus cabeceras). */
@Composable
internal fun HojaAgregarMcp(estado: AppState, cerrar: () -> Unit, agregado: (McpServer) -> Unit) {
    val nombre = remember { mutableStateOf("") }
    // Holds "stdio" or "http"; the same string is sent as type and switches the labels and the
    // parsing of extras.
    val tipo = remember { mutableStateOf("stdio") }
    val destino = remember { mutableStateOf("") }
    val extras = remember { mutableStateOf("") }

    HojaCoder("Nuevo servidor MCP", cerrar) {
        CampoTexto(nombre.value, { nombre.value = it }, "Nombre (p. ej. github)")
        Segmentos(listOf("stdio" to "Comando", "http" to "URL"), tipo.value) { tipo.value = it }
        CampoTexto(
            destino.value, { destino.value = it },
            if (tipo.value == "http") "URL (https://…)" else "Comando (p. ej. npx -y paquete-mcp)",
            codigo = true,
        )
        CampoTexto(
            extras.value, { extras.value = it },
            if (tipo.value == "http") "Cabeceras, una por línea (Nombre: valor)" else "Variables, una por línea (CLAVE=valor)",
            codigo = true, maxLines = 4,
        )
        // Enabled only when name and destination are not blank. The body is built at tap time from
        // the trimmed values.
        BotonPrincipal(
            "Agregar", Modifier.fillMaxWidth(),
            habilitado = nombre.value.isNotBlank() && destino.value.isNotBlank(),
            alTocar = {
                val cuerpo = cuerpoMcp(nombre.value.trim(), tipo.value, destino.value.trim(), extras.value)
                estado.lanzar {
                    try {
                        val nuevo = estado.api.agregarMcp(cuerpo)
                        cerrar()
                        agregado(nuevo)
                    } catch (e: ApiError) { estado.avisar(e.message ?: "No se pudo agregar el servidor.") }
                }
            },
        )
    }
}

/** Cuerpo de POST /api/mcp; el comando se parte por espacios en command y args. */
private fun cuerpoMcp(nombre: String, tipo: String, destino: String, extras: String): JsonObject = buildJsonObject {
    put("name", nombre)
    put("type", tipo)
    put("scope", "global")
    // Headers use ':' and environment variables use '='.
    val separador = if (tipo == "http") ':' else '='
    // Lines without the separator are dropped. Each line splits at the first separator, so
    // "Authorization: Bearer a:b" gives the key Authorization and the value "Bearer a:b".
    val pares = extras.lines().filter { separador in it }
        .map { it.substringBefore(separador).trim() to it.substringAfter(separador).trim() }
    if (tipo == "http") {
        put("url", destino)
        // A repeated name keeps the value from its last line.
        putJsonObject("headers") { pares.forEach { (k, v) -> put(k, v) } }
    } else {
        // Example: "npx -y paquete-mcp" gives command npx and args ["-y", "paquete-mcp"]; quotes
        // are not treated specially. destino arrives trimmed, so the first part is not empty.
        val partes = destino.split(Regex("\\s+"))
        put("command", partes.first())
        putJsonArray("args") { partes.drop(1).forEach { add(it) } }
        putJsonObject("env") { pares.forEach { (k, v) -> put(k, v) } }
    }
}
