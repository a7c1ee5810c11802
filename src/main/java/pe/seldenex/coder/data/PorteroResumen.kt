package pe.seldenex.coder.data

import kotlinx.serialization.Serializable

/** Resumen del portero: totales por tipo, por recurso y deudas más recientes. */
@Serializable
data class PorteroResumen(
    val total: Int = 0,
    val actualizado: Long = 0,
    val tipos: List<PorteroTipo> = emptyList(),
    val recursos: List<PorteroRecurso> = emptyList(),
    val recientes: List<PorteroDeuda> = emptyList(),
)
