/*
 * Adapts tareasLista to a LazyListScope receiver, so that it can serve as lazy-list content. Every
 * input is captured when the object is built, so later calls render from those stored values.
 */
package pe.seldenex.coder.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import pe.seldenex.coder.data.AppState
import pe.seldenex.coder.data.Entregable

internal class TareasListaEntregables(
    private val entregables: List<Entregable>,
    private val filtro: MutableState<String>,
    private val c: Colores,
    private val estado: AppState,
    private val lista: MutableState<List<Entregable>>,
    private val ahora: Long,
    private val accion: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Passes every captured value, followed by the scope, to tareasLista in the order it expects.
     */
    override fun invoke(scope: LazyListScope) {
        tareasLista(this.entregables, this.filtro, this.c, this.estado, this.lista, this.ahora, this.accion, scope)
    }
}
