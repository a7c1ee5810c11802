package pe.seldenex.coder.data

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.jvm.internal.Ref

/** Atiende los eventos que llegan por el websocket hasta que se cae. */
private suspend fun DefaultClientWebSocketSession.conectarSesion(state: AppState, espera: Ref.LongRef) {
        state.conectado = true
        // Reset the shared wait to 1000 ms once connected.
        espera.element = 1_000L
        // A failed refresh is ignored so events still get handled.
        runCatching { state.refrescarTodo() }

        for (frame in incoming) {
            if (frame is Frame.Text) state.manejar(frame.readText())
        }
}
