package es.fenvilix.remote

/**
 * Dónde van los archivos que el técnico manda, y cómo abrir esa carpeta con
 * el proveedor de documentos del almacenamiento principal.
 */
object Descargas {

    /** Las rutas por las que se ve el almacenamiento principal. */
    private val RAICES = listOf("/storage/emulated/0", "/sdcard", "/storage/self/primary")

    /** Título de la pantalla. */
    const val TITULO = "Descargas"

    /** Texto de ayuda para el usuario. */
    const val AYUDA = "Los archivos que te envía el técnico llegan aquí."

    /** Tipo MIME de una carpeta. */
    const val TIPO_CARPETA = "vnd.android.document/directory"

    /** Id de documento ("primary:...") de una ruta del almacenamiento principal, o null. */
    fun documento(ruta: String): String? {
        val norm = ruta.trim().trimEnd('/')
        val raiz = RAICES.firstOrNull { norm == it || norm.startsWith("$it/") } ?: return null
        val resto = norm.removePrefix(raiz).trimStart('/')
        // La propia raíz no tiene documento.
        if (resto.isEmpty()) return null
        return "$VOLUMEN:$resto"
    }

    /**
     * Los documentos a probar, en orden: la ruta (o la carpeta que la
     * contiene, si no existe) y después la carpeta que la contiene, sin
     * repetir.
     */
    fun documentos(ruta: String, existe: Boolean): List<String> {
        val norm = ruta.trimEnd('/')
        val lista = mutableListOf<String>()
        documento(if (existe) norm else norm.substringBeforeLast('/', ""))?.let(lista::add)
        documento(norm.substringBeforeLast('/', ""))?.let { if (it !in lista) lista.add(it) }
        return lista
    }

    /** La uri del documento en el proveedor del almacenamiento externo. */
    fun uri(documento: String): String =
        "content://$AUTORIDAD/document/${codificar(documento)}"

    private const val VOLUMEN = "primary"
    private const val AUTORIDAD = "com.android.externalstorage.documents"

    /** Texto del botón. */
    const val BOTON = "Descargas"

    /** El aviso cuando no hay aplicación con la que abrir la carpeta. */
    fun aviso(ruta: String): String =
        "Este móvil no tiene una aplicación de archivos con la que abrir la carpeta. " +
            "Los archivos que te envíe el técnico están en «${nombre(ruta)}»"

    /** El nombre de la carpeta tal como se le muestra al usuario. */
    fun nombre(ruta: String): String = "Descargas/${ruta.trimEnd('/').substringAfterLast('/')}"

    private const val HEX = "0123456789ABCDEF"

    /** Codifica el id para la uri: lo que no es letra o dígito ASCII va como %XX. */
    private fun codificar(texto: String): String {
        val salida = StringBuilder()
        for (byte in texto.toByteArray(Charsets.UTF_8)) {
            val b = byte.toInt() and 0xFF
            if (b < 128 && (b.toChar().isLetterOrDigit() || b.toChar() in "")) {
                salida.append(b.toChar())
            } else {
                salida.append('%').append(HEX[b shr 4]).append(HEX[b and 0x0F])
            }
        }
        return salida.toString()
    }
}
