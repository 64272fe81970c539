package es.fenvilix.remote

/**
 * Progreso de una descarga.
 */
fun interface ProgresoDescarga {
    /**
     * A fun interface, so callers can pass a lambda as the listener.
     */
    fun alAvanzar(recibidos: Long, total: Long)
}
