package es.fenvilix.remote

import android.app.AppOpsManager

/**
 * Si el permiso de accesibilidad está concedido, y qué decirle al cliente si no.
 */
object Accesibilidad {

    const val MODO_IGNORADO = AppOpsManager.MODE_IGNORED

    const val MODO_ERROR = AppOpsManager.MODE_ERRORED

    /** Cómo está el servicio de accesibilidad. */
    enum class Estado { ACTIVA, REACTIVAR, INACTIVA, RESTRINGIDA }

    /** Si el ajuste restringido bloquea el servicio, y si ya se le ha avisado. */
    enum class Bloqueo {
        /** Sin bloqueo. */
        NINGUNO,

        /** Bloqueado, pero aún no se ha intentado. */
        SIN_AVISAR,

        /** Bloqueado, y ya se le avisó. */
        AVISADO,
    }

    /**
     * [conectado] manda sobre [habilitado], y éste sobre el bloqueo.
     */
    fun estado(conectado: Boolean, habilitado: Boolean, bloqueo: Bloqueo = Bloqueo.NINGUNO): Estado = when {
        conectado -> Estado.ACTIVA
        habilitado -> Estado.REACTIVAR
        bloqueo == Bloqueo.AVISADO -> Estado.RESTRINGIDA
        else -> Estado.INACTIVA
    }

    /**
     * Qué decirle al cliente cuando el ajuste restringido bloquea el permiso.
     *
     * @param modo el modo leído, o null si no lo hay.
     */
    fun bloqueo(modo: Int?, yaIntentado: Boolean): Bloqueo = when (modo) {
        MODO_IGNORADO -> Bloqueo.AVISADO
        MODO_ERROR -> if (yaIntentado) Bloqueo.AVISADO else Bloqueo.SIN_AVISAR
        else -> Bloqueo.NINGUNO
    }

    /**
     * Abrir el ajuste sólo si se vuelve de la ficha, no está habilitado y el modo no es de error ni
     * ignorado.
     */
    fun abrirSoloAlVolver(vieneDeLaFicha: Boolean, modo: Int?, habilitado: Boolean): Boolean =
        vieneDeLaFicha && !habilitado && modo != MODO_ERROR && modo != MODO_IGNORADO

    /**
     * Si la lista de servicios del ajuste incluye la entrada paquete/clase.
     */
    fun habilitadoEnAjustes(ajuste: String?, paquete: String, clase: String): Boolean =
        (ajuste.orEmpty()).split(':').any { entrada ->
            val (pkg, cls) = entrada.trim().split('/', limit = 2).let {
                if (it.size == 2) it[0] to it[1] else return@any false
            }
            // La forma abreviada «.Accesibilidad» es la misma entrada que el nombre completo.
            val nombreCompleto = if (cls.startsWith(".")) "$pkg$cls" else cls
            pkg == paquete && nombreCompleto == clase
        }
}
