package es.fenvilix.remote

/**
 * Escalera de intentos para configurar el codificador: peldaños ordenados del más exigente
 * (perfil + CBR + baja latencia) al más compatible (sin ninguna de las tres opciones).
 */
internal object EscaleraCodificador {

    /** Una combinación: perfil H.264, modo de bitrate CBR y codificación de baja latencia. */
    data class Escalon(val perfil: Boolean, val cbr: Boolean, val bajaLatencia: Boolean)

    /**
     * Order matters because bueno stores an index into this list. Reordering changes which rung a
     * remembered value points to.
     */
    val ESCALONES = listOf(
        Escalon(true, true, true),
        Escalon(true, true, false),
        Escalon(false, true, true),
        Escalon(false, true, false),
        Escalon(false, false, false),
    )

    /** Último peldaño que funcionó: las siguientes negociaciones parten de ahí, sin re-probar las
     *  combinaciones que ya fallaron. */
    @Volatile private var bueno = 0

    /** Olvida el peldaño aprendido: la siguiente negociación prueba desde el primero. */
    fun olvidar() { bueno = 0 }

    /**
     * Prueba [intento] con cada peldaño desde el último que funcionó y devuelve el primer
     * resultado válido. Un fallo salta al siguiente; el último fallo se propaga.
     */
    fun <T> recorrer(intento: (Escalon) -> T): T {
        var ultimoError: Exception? = null
        for (i in bueno until ESCALONES.size) {
            try {
                val resultado = intento(ESCALONES[i])
                // The search only moves toward more compatible rungs. Later calls never retry a
                // more demanding one until olvidar.
                bueno = i
                return resultado
            } catch (e: Exception) {
                ultimoError = e
            }
        }
        // Only the last rung's exception surfaces; earlier failures are discarded.
        throw ultimoError ?: IllegalStateException("sin configuración")
    }
}
