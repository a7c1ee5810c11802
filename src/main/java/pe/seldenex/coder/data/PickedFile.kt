package pe.seldenex.coder.data

/** Un archivo elegido: nombre, tipo y bytes. */
class PickedFile(val name: String, val mime: String, val bytes: ByteArray)
