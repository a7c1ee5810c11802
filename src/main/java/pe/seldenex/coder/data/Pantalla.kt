/*
 * Closed set of screen destinations, so a `when` over it can cover every case; objects are fixed
 * screens, data classes carry an id.
 */
package pe.seldenex.coder.data

sealed class Pantalla {
    data object Portero : Pantalla()
    data object Inicio : Pantalla()
    data class Chat(val id: String) : Pantalla()
    data class Proyecto(val id: String) : Pantalla()
    data object Ajustes : Pantalla()
    data object Tareas : Pantalla()
    data object Reportes : Pantalla()
    data class Reporte(val id: String) : Pantalla()
    /**
     * ruta defaults to empty, so Archivos(chatId) alone carries no path.
     */
    data class Archivos(val chatId: String, val ruta: String = "") : Pantalla()
}
