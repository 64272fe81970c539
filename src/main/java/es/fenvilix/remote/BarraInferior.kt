package es.fenvilix.remote

/** Los dos botones del pie. */
object BarraInferior {
    /** Los rótulos de los dos botones. */
    fun rotulos(): List<String> = listOf("Descargas", "Salir")
}
