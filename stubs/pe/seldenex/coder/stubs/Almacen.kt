// Sustituto simple del servidor anfitrión de Coder, solo para pruebas y ensayos: no es el servidor real.
// Este archivo: el almacén en memoria que el sustituto llena desde la semilla y cambia con cada pedido.
package pe.seldenex.coder.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.security.MessageDigest

// --- JSON a mano: el sustituto guarda y responde JsonObject, sin las clases de la app ---

/** Convierte un valor de Kotlin (texto, número, booleano, lista, mapa, JsonElement o null) en JSON. */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pares: Pair<String, Any?>) = JsonObject(pares.associate { it.first to js(it.second) })

/** Copia con los campos dados cambiados o agregados. */
fun JsonObject.con(vararg pares: Pair<String, Any?>) = JsonObject(this + pares.associate { it.first to js(it.second) })
fun JsonObject.con(otro: Map<String, JsonElement>) = JsonObject(this + otro)
fun JsonObject.sin(vararg claves: String) = JsonObject(this - claves.toSet())

fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
fun JsonObject.l(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject
fun JsonObject.lista(k: String): List<JsonElement> = (this[k] as? JsonArray).orEmpty()
fun JsonObject.objetos(k: String): List<JsonObject> = lista(k).map { it.jsonObject }
fun JsonObject.textos(k: String): List<String> = lista(k).mapNotNull { it.jsonPrimitive.contentOrNull }

val ok = obj("ok" to true)

fun ahora() = System.currentTimeMillis()

/** Un adjunto subido: lo que se informó de él y sus bytes. */
class Subida(val info: JsonObject, val bytes: ByteArray)

/**
 * Todo lo que el sustituto sabe, en memoria. Se lee bajo el cerrojo del [Anfitrion] (ver `Anfitrion.ver`).
 * Las colecciones con id son mapas id → objeto en orden de llegada; los objetos guardan la forma que el
 * host responde, salvo los campos internos que se dicen en cada una.
 */
class Almacen(semilla: String) {
    val s: JsonObject = Json.parseToJsonElement(semilla).jsonObject
    private var n = 1000L
    val inicio = ahora()
    fun nuevoId(prefijo: String) = "$prefijo${++n}"
    fun siguiente() = ++n

    /** Usuarios que pueden entrar: {id, email, name, role, clave}. */
    val usuarios = s.objetos("usuarios").toMutableList()
    /** Sesiones abiertas: token → email. */
    val sesiones = mutableMapOf<String, String>()

    var ajustes: JsonObject = s.o("ajustes") ?: obj("autoSwitch" to true, "relevoAtPct" to 70.0, "queueWhenExhausted" to true)
    val clis: JsonObject = s.o("clis") ?: obj()

    /** Chats: forma de ChatView, pero con `accountId`, `projectId` y `repo` en vez de `account`/`project`. */
    val chats = linkedMapOf<String, JsonObject>()
    /** Eventos de cada chat (forma de Ev; `seq` = posición desde 1). */
    val eventos = mutableMapOf<String, MutableList<JsonObject>>()
    /** TaskState de cada chat. */
    val estados = mutableMapOf<String, JsonObject>()
    /** Mensajes en cola mientras el chat trabaja: seq del evento `user` encolado. */
    val colas = mutableMapOf<String, ArrayDeque<Long>>()
    /** Herramientas que el chat aprobó con "always". */
    val siempre = mutableMapOf<String, MutableSet<String>>()
    /** Ids de subidas mandadas en cada chat (se ven en sus archivos bajo `adjuntos/`). */
    val adjuntosChat = mutableMapOf<String, MutableList<String>>()
    val subidas = mutableMapOf<String, Subida>()

    /** Proyectos: forma de Project (`node_id`, `cuenta_id`); `chats` se calcula al responder. */
    val proyectos = linkedMapOf<String, JsonObject>()
    /** RepoRef {repo, dir, rama} de cada proyecto, más `traido` (ms del último pull) interno. */
    val repos = mutableMapOf<String, MutableList<JsonObject>>()
    val memoria = mutableMapOf<String, MutableList<JsonObject>>()
    /** MigracionInfo de cada proyecto. */
    val migraciones = mutableMapOf<String, MutableList<JsonObject>>()
    /** BackupInfo de cada proyecto. */
    val respaldos = mutableMapOf<String, JsonObject>()
    /** Archivos del espacio de cada proyecto: ruta → bytes. */
    val archivos = mutableMapOf<String, MutableMap<String, ByteArray>>()

    /** Cuentas: forma de AccountInfo. */
    val cuentas = linkedMapOf<String, JsonObject>()
    /** Consumo de cada cuenta: {last5h, last7d}. */
    val uso = mutableMapOf<String, JsonObject>()
    /** Inicio de sesión de cada cuenta: forma de LoginStatus. */
    val logins = mutableMapOf<String, JsonObject>()

    val bolsas = linkedMapOf<String, JsonObject>()
    /** Webhooks: forma de WebhookInfo, con su `token` (se responde solo al crearlo). */
    val webhooks = linkedMapOf<String, JsonObject>()
    val mcp = linkedMapOf<String, JsonObject>()
    /** Programados: forma de Programado. */
    val programados = linkedMapOf<String, JsonObject>()
    val reportes = linkedMapOf<String, JsonObject>()
    val equipo = s.textos("equipo").toMutableList()
    var harness = s.s("harness") ?: ""
    var omnia: JsonObject = s.o("omnia") ?: obj()
    var respaldoGeneral: JsonObject = s.o("respaldo") ?: obj("activo" to false)
    var portero: JsonObject = s.o("portero") ?: obj()

    // Lo que solo produce el host: se lee tal cual de la semilla.
    val nodos = s.o("nodos")?.objetos("nodes").orEmpty().toMutableList()
    val sshKey = s.o("nodos")?.s("sshKey") ?: ""
    val reposOmnia = s.objetos("reposOmnia")
    val entregables = s.objetos("entregables")
    val avisosGuardian = s.objetos("avisosGuardian")

    /** Última versión de la app y su APK (archivo servido en /descargas/, sha256 calculado al arrancar). */
    val version: JsonObject? = s.o("version")
    val apk: ByteArray? = version?.s("apk")?.let { File(it).readBytes() }
    val apkSha256: String = apk?.let { b -> MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) } } ?: ""

    init {
        val t0 = ahora()
        for (p in s.objetos("proyectos")) {
            val id = p.s("id")!!
            proyectos[id] = p.sin("repos", "memoria", "respaldo", "archivos")
            repos[id] = p.textos("repos").map { refRepo(it, null) }.toMutableList()
            memoria[id] = p.objetos("memoria").toMutableList()
            p.o("respaldo")?.let { respaldos[id] = it }
            archivos[id] = p.o("archivos").orEmpty().mapValues { (_, v) ->
                val x = v.jsonPrimitive
                // Un número en vez de texto es un archivo de ese tamaño (para probar los grandes).
                x.longOrNull?.let { t -> ByteArray(t.toInt()) { i -> if (i % 80 == 79) '\n'.code.toByte() else 'x'.code.toByte() } }
                    ?: x.content.toByteArray()
            }.toMutableMap()
        }
        for (c in s.objetos("cuentas")) {
            cuentas[c.s("id")!!] = c.sin("uso")
            c.o("uso")?.let { uso[c.s("id")!!] = it }
        }
        for (c in s.objetos("chats")) {
            val id = c.s("id")!!
            chats[id] = obj("model" to "default", "mode" to "default", "status" to "idle", "lastText" to "",
                "updatedAt" to t0, "createdAt" to t0).con(c.sin("eventos", "estado"))
            eventos[id] = c.objetos("eventos").mapIndexed { i, e -> obj("ts" to t0).con(e).con("seq" to i + 1L) }.toMutableList()
            c.o("estado")?.let { estados[id] = it }
        }
        for ((m, k) in listOf(bolsas to "bolsas", webhooks to "webhooks", mcp to "mcp", programados to "programados", reportes to "reportes"))
            for (x in s.objetos(k)) m[x.s("id")!!] = x
    }

    /** RepoRef de un repo "dueño/nombre" o una URL https: la carpeta es el último tramo sin `.git`. */
    fun refRepo(repo: String, rama: String?) =
        obj("repo" to repo, "dir" to repo.trimEnd('/').substringAfterLast('/').removeSuffix(".git"), "rama" to rama)

    // --- Vistas: lo que el host responde, calculado de lo guardado ---

    fun vistaChat(c: JsonObject): JsonObject {
        val id = c.s("id")!!
        val pendientes = eventos[id].orEmpty().count { it.s("kind") == "approval" && it.s("status") == "pending" }
        return c.sin("accountId", "projectId", "repo").con(
            "account" to c.s("accountId")?.let { cuentas[it] },
            "project" to c.s("projectId")?.let { p -> proyectos[p]?.let { obj("id" to p, "name" to it.s("name")) } },
            "pendingApprovals" to pendientes,
            "queued" to colas[id].orEmpty().size,
        )
    }

    fun vistaProyecto(p: JsonObject) = p.con("chats" to chats.values.count { it.s("projectId") == p.s("id") })

    fun vistaRepo(r: JsonObject) = r.sin("traido")

    fun usuario(email: String) = usuarios.first { it.s("email") == email }.sin("clave")
}
