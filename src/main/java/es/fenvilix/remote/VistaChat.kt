package es.fenvilix.remote

/**
 * Textos fijos y decisiones de forma del chat con el técnico.
 */
object VistaChat {

    fun textos(): Textos = Textos(
        titulo = "Chat con el técnico",
        subtitulo = "Asistencia Ejemplo",
        tecnico = "Técnico",
        usted = "",
        campo = "Escribe aquí tu respuesta",
        enviar = "Enviar",
        vacio = "Todavía no hay mensajes.",
        noSale = "No se pudo enviar el mensaje. Inténtalo otra vez.",
    )

    fun forma(chatAVista: Boolean, controlRemoto: Boolean): Forma =
        if (chatAVista) Forma.ANADIR
        else if (controlRemoto) Forma.ABRIR
        else Forma.AVISO

    /** Línea de una conversación corrida: "Técnico: texto". */
    fun linea(quien: String, texto: String): String = "$quien: ${limpiar(texto)}"

    /**
     * Quita los caracteres de control (salvo el salto de línea) antes de mostrar
     * nada de la otra punta.
     */
    fun limpiar(texto: String): String =
        texto.filter { it == '\n' || !it.isISOControl() }.trim()

    /** Se puede enviar: no mandamos mensajes vacíos. */
    fun vale(texto: String): Boolean = texto.isNotBlank()

    data class Textos(
        val titulo: String,
        val subtitulo: String,
        val tecnico: String,
        val usted: String,
        val campo: String,
        val enviar: String,
        val vacio: String,
        val noSale: String,
    )

    enum class Forma { ANADIR, ABRIR, AVISO }
}
