package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Lo que ofrece una CLI en el host: sus modos, sus niveles de esfuerzo, sus modelos principales
 * (id → rótulo) y otros modelos que se muestran por su id.
 */
@Serializable
data class CliInfo(
    val modes: List<ModeInfo> = emptyList(),
    val efforts: List<String> = emptyList(),
    val models: Map<String, String> = emptyMap(),
    val extras: List<String> = emptyList(),
)
