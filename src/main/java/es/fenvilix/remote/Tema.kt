/*
 * Lists the interface themes, each with a stored name, a label and two display flags, and cycles
 * through them in declaration order.
 */
package es.fenvilix.remote

/** Temas de la interfaz, en orden de ciclado. */
enum class Tema(val nombre: String, val texto: String, val barrasClaras: Boolean, val luna: Boolean) {
    CLARO("claro", "Tema: Claro", true, false),
    MEDIO("medio", "Tema: Medio", true, false),
    OSCURO("oscuro", "Tema: Oscuro", false, true);

    /**
     * After OSCURO it wraps back to CLARO.
     */
    fun siguiente(): Tema = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * Unknown or null names fall back to CLARO.
         */
        fun desde(nombre: String?): Tema = entries.firstOrNull { it.nombre == nombre?.trim() } ?: CLARO
    }
}
