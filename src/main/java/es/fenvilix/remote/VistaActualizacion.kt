/*
 * Builds the texts, buttons and progress value shown at each stage of an app update. de picks one
 * fixed layout per Fase and fills in the version. While downloading, it also fills in the byte
 * counts through porcentaje and megas. Buttons and the progress bar are null in the stages where
 * they do not appear.
 */
package es.fenvilix.remote

import java.util.Locale

/** Textos y progreso que se muestran durante una actualización. */
data class VistaActualizacion(
    val titulo: String,
    val detalle: String,
    /** Porcentaje de la barra de progreso; null si no hay barra. */
    val porcentaje: Int?,
    val boton: String?,
    /** Texto del botón que descarta el aviso; null si no hay. */
    val rechazo: String?,
) {
    enum class Fase { PERMISO, DESCARGANDO, INSTALANDO, ERROR }

    companion object {
        fun porcentaje(recibidos: Long, total: Long): Int {
            // A zero or negative total gives 0 instead of dividing by zero.
            if (total <= 0) return 0
            // Long arithmetic truncates, so 1,500,000 of 3,000,000 bytes gives 50. Received bytes
            // above the total are capped at 100.
            return (recibidos.coerceAtLeast(0L) * 100 / total).coerceIn(0L, 100L).toInt()
        }

        /**
         * Uses the Spanish locale, so 5,242,880 bytes reads as "5,0 MB" with a decimal comma.
         */
        fun megas(bytes: Long): String =
            "%.1f MB".format(Locale("es", "ES"), bytes.coerceAtLeast(0L) / (1024.0 * 1024.0))

        fun de(fase: Fase, version: String, recibidos: Long, total: Long, error: String = ""): VistaActualizacion = when (fase) {
            Fase.PERMISO -> VistaActualizacion(
                titulo = "Hay una versión nueva de RFM Remoto",
                detalle = "Para ponerla al día, Android necesita que permitas a RFM Remoto instalar aplicaciones. Se pide una sola vez; después se descarga y se instala sola.",
                porcentaje = null,
                boton = "Permitir y actualizar",
                rechazo = "Ahora no",
            )
            Fase.DESCARGANDO -> VistaActualizacion(
                titulo = "Descargando la versión $version",
                detalle = if (total > 0) "${megas(recibidos)} de ${megas(total)}" else "Un momento…",
                porcentaje = porcentaje(recibidos, total),
                boton = null,
                rechazo = null,
            )
            Fase.INSTALANDO -> VistaActualizacion(
                titulo = "Todo listo para instalar la versión $version",
                detalle = "Android te pedirá confirmar la instalación: pulsa «Instalar». Si la pantalla no sale, pulsa el botón.",
                porcentaje = 100,
                boton = "Abrir la instalación",
                rechazo = "Cerrar",
            )
            Fase.ERROR -> VistaActualizacion(
                titulo = "No se ha podido actualizar",
                detalle = error.ifBlank { "Inténtalo de nuevo más tarde; la aplicación sigue funcionando." },
                porcentaje = null,
                boton = null,
                rechazo = "Cerrar",
            )
        }
    }
}
