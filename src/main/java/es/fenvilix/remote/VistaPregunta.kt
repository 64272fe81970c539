package es.fenvilix.remote

/**
 * Lo que ve el usuario cuando un técnico pide conectarse.
 */
data class VistaPregunta(
    val titulo: String,
    val quien: String,
    val origen: String,
    val acciones: List<String>,
    val pregunta: String,
) {
    companion object {

        fun de(tecnico: String, permisos: List<String>): VistaPregunta {
            val acciones = mutableListOf("Ver tu pantalla")
            if ("CONTROL" in permisos) acciones += "Manejar el ratón y el teclado"
            if ("ARCHIVOS" in permisos) acciones += "Pasar archivos"
            if ("PORTAPAPELES" in permisos) acciones += "Usar el portapapeles"
            return VistaPregunta(
                titulo = "Solicitud de soporte remoto",
                quien = "${limpiarNombre(tecnico)} quiere conectarse contigo",
                origen = "Es un técnico de soporte de Compañía Ejemplo. Podrá:",
                acciones = acciones,
                pregunta = "¿Lo permites?",
            )
        }

        /** Quita los caracteres de control del nombre y junta las partes con un espacio. */
        private fun limpiarNombre(nombre: String): String =
            nombre.filter { !it.isISOControl() || it == ' ' }
                .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

        fun plazo(quedan: Int): String = if (quedan >= 60)
            "Si no contestas, se rechaza en ${quedan / 60}:${"%02d".format(quedan % 60)} min."
        else "Si no contestas, se rechaza en $quedan"

        /** Pasado de este punto, queda poco tiempo para contestar. */
        fun apurado(quedan: Int): Boolean = quedan <= 10
    }
}
