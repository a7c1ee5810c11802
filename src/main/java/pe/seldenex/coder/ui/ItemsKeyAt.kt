package pe.seldenex.coder.ui

/** Clave (key) por index de la lista lazy: aplica key al item en esa posicion. */
internal class ItemsKeyAt<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * index must be within items or the lookup throws. key must return non-null.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
