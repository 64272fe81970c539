package es.fenvilix.remote

/**
 * Qué permisos se pueden pedir por nombre y cómo los pinta la tarjeta que
 * los pide.
 */
object Permisos {

    /** Enum => nombre con el que se pide el permiso. */
    private val NOMBRES: Map<Pasos.Id, String> = mapOf(
        Pasos.Id.ACCESIBILIDAD to "ACCESIBILIDAD",
        Pasos.Id.BATERIA to "BATERIA",
        Pasos.Id.AVISOS to "AVISOS",
        Pasos.Id.ARCHIVOS to "ARCHIVOS",
    )

    /** Nombres de los pasos pendientes que se pueden pedir. */
    fun faltan(pasos: List<Pasos.Paso>): List<String> =
        pasos.filter { !it.hecho }.mapNotNull { NOMBRES[it.id] }

    /** Los mismos nombres, separados por comas. */
    fun csv(pasos: List<Pasos.Paso>): String = faltan(pasos).joinToString(",")

    /** Null si el nombre no corresponde a ningún permiso. */
    fun desde(nombre: String): Pasos.Id? = NOMBRES.entries.firstOrNull { it.value == nombre }?.key

    /**
     * Lo que pone la tarjeta del permiso [id], o null si ese paso no está
     * pendiente en [pasos].
     */
    fun vista(id: Pasos.Id, pasos: List<Pasos.Paso>): Vista? {
        // Only a pending step produces a card. Asking for a done or absent step returns null, and
        // the card closes.
        val paso = pasos.firstOrNull { it.id == id && !it.hecho } ?: return null
        // A pending step without its own button label falls back to «Abrir el ajuste». PANTALLA
        // has no name in NOMBRES, so it can't be requested by name.
        return Vista(
            titulo = "El técnico te pide activar «${paso.titulo}»",
            ayuda = paso.ayuda,
            boton = paso.boton ?: "Abrir el ajuste",
            rechazo = "Ahora no",
        )
    }

    data class Vista(
        val titulo: String,
        val ayuda: String,
        val boton: String,
        val rechazo: String,
    ) {
        /** Texto del aviso que lleva al ajuste. */
        val avisoTexto: String get() = "Toca aquí para abrir el ajuste. $boton."
    }
}
