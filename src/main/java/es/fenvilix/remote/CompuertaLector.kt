package es.fenvilix.remote

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Compuerta entre lectores y cierre: el cierre espera a que acabe la lectura
 * en curso, y tras él toda lectura devuelve null.
 */
class CompuertaLector {
    private val cerrojo = ReentrantLock()
    private var abierta = true

    /** Corre la lectura si la compuerta sigue abierta; si no, devuelve null. */
    fun <T> usar(lectura: () -> T): T? = cerrojo.withLock {
        // Reads and closing share the lock, so a read never overlaps the close.
        if (abierta) lectura() else null
    }

    /**
     * Cierra la compuerta y corre el cierre con el cerrojo tomado, tras la
     * lectura en curso si la hay. Un lector que llega después recibe null.
     */
    fun cerrar(cierre: () -> Unit) = cerrojo.withLock {
        // Set before the close runs, so the gate stays shut even if cierre throws.
        abierta = false
        cierre()
    }
}
