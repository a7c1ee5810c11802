package pe.seldenex.coder.ui

/** Un mensaje de la conversación; deMi indica si lo escribió el propio usuario. */
private class MensajePortero(val deMi: Boolean, val texto: String)
