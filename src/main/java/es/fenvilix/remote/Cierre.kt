package es.fenvilix.remote

/** Lo que hace "Salir", en el orden en que [Motor.cerrar] lo aplica. */
object Cierre {

    enum class Accion { PARAR_CAPTURA, PARAR_NUCLEO, CERRAR_PANTALLA, ACABAR_PROCESO }

    /** Primero la captura, después el núcleo; la pantalla y el proceso se cierran al final. */
    fun acciones(): List<Accion> =
        listOf(Accion.PARAR_CAPTURA, Accion.PARAR_NUCLEO, Accion.CERRAR_PANTALLA, Accion.ACABAR_PROCESO)
}
