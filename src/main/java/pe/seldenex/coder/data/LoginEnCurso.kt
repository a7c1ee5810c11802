package pe.seldenex.coder.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Login en curso de una cuenta, con estado observable. */
class LoginEnCurso(val cuentaId: String) {
    /**
     * Each property is Compose state, so assigning it recomposes observers.
     */
    var salida by mutableStateOf("")
    var url by mutableStateOf<String?>(null)
    var estado by mutableStateOf("starting")
    var error by mutableStateOf<String?>(null)
}
