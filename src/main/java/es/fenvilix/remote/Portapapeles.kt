package es.fenvilix.remote

/**
 * Reglas del portapapeles que no dependen de Android.
 */
object Portapapeles {
    /** Importancia de un proceso en primer plano (IMPORTANCE_FOREGROUND). */
    const val IMPORTANCIA_PRIMER_PLANO = 100

    /** Etiqueta del texto que se pone en el portapapeles. */
    const val ETIQUETA = "RFM Remote"

    /**
     * El texto del portapapeles, o null si no hay o está vacío.
     */
    fun texto(plano: String?): String? = plano?.takeIf { it.isNotEmpty() }

    /** True si el proceso no está en primer plano. */
    fun sinFoco(importancia: Int): Boolean =
        importancia != IMPORTANCIA_PRIMER_PLANO
}
