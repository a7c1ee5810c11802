package pe.seldenex.coder.ui

import pe.seldenex.coder.data.Ev

/**
 * Unidad visual del chat. Cada variante lleva una clave estable formada por un prefijo
 * y el seq de su (primer) evento.
 */
internal sealed class Item {
    /**
     * Each variant has its own prefix, so equal seqs across variants yield different keys.
     */
    abstract val clave: String

    data class Mensaje(val ev: Ev) : Item() {
        override val clave = "m" + ev.seq
    }

    data class Herramientas(val lista: List<Ev>) : Item() {
        /**
         * An empty list throws NoSuchElementException here, so a group needs at least one event.
         */
        override val clave = "h" + lista.first().seq
    }

    data class Aprobacion(val ev: Ev) : Item() {
        override val clave = "a" + ev.seq
    }

    data class Aviso(val ev: Ev) : Item() {
        override val clave = "s" + ev.seq
    }
}
