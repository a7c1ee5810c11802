package pe.seldenex.coder.ui

// Devuelve siempre null, sea cual sea el item.
internal object EntregablesNullKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
