/*
 * Holds one serializable record naming a provider, optional base URL and model, along with a
 * spending limit and period, input and output prices, priority, amount spent, state and last
 * error.
 */
package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so decoded input may omit those fields; baseUrl and
 * ultimoError may also be null.
 */
@Serializable
data class Bolsa(
    val id: String,
    val nombre: String = "",
    val proveedor: String = "openai",
    val baseUrl: String? = null,
    val modelo: String = "",
    val limiteUsd: Double = 0.0,
    val periodo: String = "mensual",
    val precioEntrada: Double = 3.0,
    val precioSalida: Double = 15.0,
    val prioridad: Int = 0,
    val gastadoUsd: Double = 0.0,
    val estado: String = "activa",
    val ultimoError: String? = null,
)
