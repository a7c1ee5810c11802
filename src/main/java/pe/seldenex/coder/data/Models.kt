package pe.seldenex.coder.data

import kotlinx.serialization.json.Json

/** JSON tolerante (ignora campos nuevos). */
val coderJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    isLenient = true
    coerceInputValues = true
}

/** Desfase de Lima respecto de UTC, en minutos. */
private const val LIMA_MIN_OFFSET = 5 * 60L

/** Hora Lima (UTC-5, sin DST) `H:MM a. m./p. m.`. */
fun horaLima(ms: Long): String {
    // mod keeps minutes within 0..1439 even for negative ms; ms=0 gives 1140, printed "7:00 p.
    // m.".
    val m = (ms / 60000L - LIMA_MIN_OFFSET).mod(1440L)
    val h = m / 60; val min = m % 60
    val p = if (h < 12) "a. m." else "p. m."
    // Hours 0 and 12 both print as 12.
    return "${(h % 12).let { if (it == 0L) 12L else it }}:${min.toString().padStart(2,'0')} $p"
}

/** Tiempo relativo: "ahora", "hace N min", hora Lima "3:45 p. m.",
 * "ayer" o "hace N días". */
fun haceCuanto(ms: Long, ahora: Long): String {
    val s = ((ahora - ms) / 1000)
    return when {
        s < 60 -> "ahora"
        s < 3600 -> "hace ${s / 60} min"
        s < 86400 -> horaLima(ms)
        s < 172800 -> "ayer"
        else -> "hace ${s / 86400} días"
    }
}

/** Tokens compactos: "53 k", "1.2 M". */
fun tokensCortos(n: Long): String = when {
    // Truncates to one decimal: 1_250_000 becomes 12, shown as "1.2 M".
    n >= 1_000_000 -> "${(n / 100_000) / 10.0} M"
    n >= 1_000 -> "${n / 1000} k"
    else -> "$n"
}
