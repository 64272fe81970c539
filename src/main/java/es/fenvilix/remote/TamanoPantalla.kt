package es.fenvilix.remote

import kotlin.math.max
import kotlin.math.min

/** Cálculo del tamaño de captura de pantalla. */
object TamanoPantalla {
    /** Lado mayor máximo de la captura. */
    private const val MAX_LADO = 1280

    /** Instantes (ms) en que se vuelve a revisar el tamaño de la pantalla. */
    val REVISIONES_MS = listOf(250L, 700L, 1500L, 3000L)

    /** Lados pares, de al menos 2, con el lado mayor limitado a MAX_LADO. */
    fun captura(ancho: Int, alto: Int): Pair<Int, Int> {
        // Only scales down: 2560x1440 gives 0.5, so 1280x720, and 800x600 stays as is.
        val escala = min(1.0, MAX_LADO.toDouble() / max(ancho, alto).toDouble())
        // Truncates to an even number with a minimum of 2, so 721.9 becomes 720.
        val par = { lado: Double -> max(2, lado.toInt() / 2 * 2) }
        return par(ancho * escala) to par(alto * escala)
    }

    /**
     * Tamaño nuevo de captura cuando la pantalla cambia respecto a [actual];
     * null si sigue igual o si las medidas no son válidas.
     */
    fun cambio(actual: Pair<Int, Int>, ancho: Int, alto: Int): Pair<Int, Int>? {
        // Zero or negative sizes are rejected before captura divides by the larger side.
        if (ancho <= 0 || alto <= 0) return null
        val nuevo = captura(ancho, alto)
        return if (nuevo == actual) null else nuevo
    }
}
