package es.fenvilix.remote

import android.os.Build

/**
 * Cuándo pedirle el acceso a los archivos y qué decirle.
 */
object AccesoArchivos {

    /** Los textos del aviso. */
    data class Vista(
        val titulo: String,
        val ayuda: String,
        val boton: String,
        val rechazo: String,
    )

    fun vista(tecnico: String): Vista {
        // El nombre del técnico, sin caracteres de control.
        val nombre = tecnico.filterNot { it.isISOControl() && it != ' ' }.trim().ifEmpty { "El técnico" }
        return Vista(
            titulo = "$nombre quiere ver los archivos de tu móvil",
            ayuda = "Para pasar archivos entre su ordenador y tu móvil. Se abrirá «Acceso a todos " +
                "los archivos»: activa el interruptor de RFM Remoto y vuelve atrás.",
            boton = "Dar acceso a los archivos",
            rechazo = "Ahora no",
        )
    }

    /** Qué pantalla del sistema existe: desde la API 30, el ajuste de todos los archivos. */
    fun via(sdk: Int): Via =
        if (sdk >= Build.VERSION_CODES.R) Via.AJUSTE_TODOS_LOS_ARCHIVOS
        else Via.PERMISOS_DE_ALMACENAMIENTO

    enum class Via { PERMISOS_DE_ALMACENAMIENTO, AJUSTE_TODOS_LOS_ARCHIVOS }

    /** Tiempo mínimo entre dos peticiones. */
    const val REPETIR_MS: Long = 30_000L

    fun decidir(
        concedido: Boolean,
        ultimaMs: Long,
        ahoraMs: Long,
        pantallaAbierta: Boolean,
    ): Accion = when {
        concedido -> Accion.DARLO
        puedePreguntar(ultimaMs, ahoraMs, pantallaAbierta) -> Accion.PEDIRLO
        else -> Accion.FALTA
    }

    fun puedePreguntar(ultimaMs: Long, ahoraMs: Long, pantallaAbierta: Boolean): Boolean =
        !pantallaAbierta && (ultimaMs == 0L || ahoraMs - ultimaMs >= REPETIR_MS)

    enum class Accion {
        /** Ya lo tiene. */
        DARLO,

        /** No lo tiene, y se le puede pedir. */
        PEDIRLO,

        /** No lo tiene y ya se lo pedimos hace nada, o se le está pidiendo. Callarse. */
        FALTA,
    }
}
