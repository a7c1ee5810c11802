package pe.seldenex.coder.ui

/** contentType por index para el reuso del composition de la lista lazy. */
internal class ItemsContentTypeAt<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  /**
   * Same index bounds as ItemsKeyAt, but null is allowed as a content type here.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
