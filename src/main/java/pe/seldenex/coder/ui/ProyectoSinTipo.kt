package pe.seldenex.coder.ui

// Tipo de contenido por defecto de la lista: ningún elemento tiene tipo propio.
internal object ProyectoSinTipo : Function1<Any?, Any?> {
    /**
     * A null content type puts every item in the same type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
