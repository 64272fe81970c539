package es.fenvilix.remote

/**
 * Counts below zero also return false.
 */
object AlNumero {
    /** Sube solo cuando no queda ningún envío pendiente. */
    fun sube(pendientes: Int): Boolean = pendientes == 0
}
