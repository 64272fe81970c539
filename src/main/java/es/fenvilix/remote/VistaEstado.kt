package es.fenvilix.remote

/**
 * El estado del servicio, reducido a tono, título y detalle para mostrarlo.
 */
data class VistaEstado(
    val tono: Tono,
    val titulo: String,
    val detalle: String,
) {

    enum class Tono { LISTO, SESION, NEUTRO, AVISO, ERROR }

    companion object {

        /** Traduce el texto de estado a una vista con tono, título y detalle. */
        fun de(texto: String): VistaEstado {
            val t = texto.trim()
            return when {
                t.startsWith("Disponible") -> VistaEstado(
                    Tono.LISTO,
                    "Disponible para soporte",
                    "Un técnico solo podrá ver tu pantalla si tú lo aceptas.",
                )
                t.startsWith("Sesión") -> VistaEstado(
                    Tono.SESION,
                    "Sesión de soporte en curso",
                    "Un técnico está conectado a este equipo con tu permiso.",
                )
                t.startsWith("Sin conexión") -> VistaEstado(
                    Tono.AVISO,
                    "Sin conexión con soporte",
                    "Se volverá a intentar solo; no hace falta que hagas nada.",
                )
                t.startsWith("Conectando") -> VistaEstado(
                    Tono.NEUTRO,
                    "Conectando con soporte…",
                    "Un momento, enseguida estará listo.",
                )
                else -> fallo(t)
            }
        }

        /** Un fallo: si se reintenta solo es un aviso; si no, un error. */
        private fun fallo(t: String): VistaEstado {
            val tono = if (t.contains("volverá a intentar solo") ||
                t.contains("se conectará solo")
            ) Tono.AVISO else Tono.ERROR
            val partes = t.split('\n', limit = 2)
            if (partes.size < 2) {
                return VistaEstado(tono, "No puede ponerse en marcha", t)
            }
            val detalle = partes[1].split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
            return VistaEstado(tono, tituloCorto(partes[0]), detalle)
        }

        /** Acorta los títulos largos conocidos. */
        private fun tituloCorto(titulo: String): String =
            when (val s = titulo.trim().trimEnd('.', ':')) {
                "El servicio de soporte no ha aceptado este equipo" ->
                    "Soporte no ha aceptado este equipo"
                "No se puede conectar con el servicio de soporte" ->
                    "No se puede conectar con soporte"
                "La respuesta del servicio de soporte no es de fiar" ->
                    "Respuesta de soporte no fiable"
                else -> s
            }

        /** El identificador, agrupado de 3 en 3 para poder dictárselo a un técnico. */
        fun idAgrupado(id: String): String = id.chunked(3).joinToString(" ")
    }
}
