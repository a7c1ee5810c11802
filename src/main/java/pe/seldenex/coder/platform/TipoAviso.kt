/*
 * Three notice kinds: approval request, ready, and error.
 */
package pe.seldenex.coder.platform

enum class TipoAviso { APROBACION, LISTO, ERROR }
