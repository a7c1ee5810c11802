package pe.seldenex.coder.ui

import pe.seldenex.coder.data.Plataformas

// Ordena según la posición en Plataformas.todas.
class OrdenPlataforma : Comparator<String> {
  /**
   * Names missing from Plataformas.todas get index -1 and so sort before every known platform.
   */
  override fun compare(a: String, b: String) =
    Plataformas.todas.indexOf(a).compareTo(Plataformas.todas.indexOf(b))
}
