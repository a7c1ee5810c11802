package pe.seldenex.coder.ui

// Clave por defecto de la lista: ningún elemento tiene clave propia.
internal object ProyectoSinClave : Function1<Any?, Any?> {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
