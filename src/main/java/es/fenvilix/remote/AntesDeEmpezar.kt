package es.fenvilix.remote

/**
 * Lo que hay que tocar para que una sesión de soporte arranque. La
 * decisión de qué falta vive en [Pasos].
 */
object AntesDeEmpezar {
    /** Lo que se cuenta sobre compartir la pantalla. */
    const val AVISO_PANTALLA =
        "Cuando un técnico quiera ayudarte te lo preguntaremos aquí: " +
            "pulsa «Aceptar» y, en Android, «Empezar ahora»."

    /** Lo que se enseña cuando no queda nada pendiente. */
    const val LISTO = "Todo listo para el soporte remoto"

    /** Los pasos que faltan, sin el de la pantalla. */
    fun visibles(pasos: List<Pasos.Paso>): List<Pasos.Paso> =
        pasos.filter { it.id != Pasos.Id.PANTALLA && !it.hecho }
}
