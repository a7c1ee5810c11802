/*
 * Predicate that matches scheduled tasks by id alone and ignores every other field.
 */
package pe.seldenex.coder.ui

import pe.seldenex.coder.data.Programado

internal class MismoProgramado(
    private val programado: Programado,
) : (Programado) -> Boolean {
    override operator fun invoke(otro: Programado): Boolean = otro.id == programado.id
}
