package pe.seldenex.coder.data

import kotlinx.coroutines.CancellationException

/** Ejecuta el bloque; ante un error avisa con su mensaje, o cierra
 *  la sesión si el backend responde 401. */
internal suspend fun AppState.lanzarBloque(bloque: suspend () -> Unit) {
    try {
        bloque()
    } catch (e: CancellationException) {
        // A cancelled block is no error: the cancellation goes on.
        throw e
    } catch (e: ApiError) {
        // ApiError is caught before Exception so a 401 can end the session.
        if (e.status == 401) salir() else avisar(e.message ?: "Error")
    } catch (e: Exception) {
        avisar(e.message ?: "Sin conexión con Coder")
    }
}
