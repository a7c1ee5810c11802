package pe.seldenex.coder.ui

/** Funcion por defecto de la lista lazy: devuelve null para cualquier item. */
internal object NullItemKey : (Any?) -> Any? {
  /**
   * The item is ignored, so every item gets the same null.
   */
  override fun invoke(item: Any?): Any? = null
}
