package es.fenvilix.remote

/**
 * Lógica pura de edición sobre un campo de texto: reemplaza la selección por nueva entrada y
 * calcula el movimiento del cursor. Los offsets son unidades UTF-16 (String.length/indexOf); el
 * borrado y el movimiento lateral avanzan por puntos de código (offsetByCodePoints).
 */
object EdicionTexto {

    /** Resultado de operar sobre el campo: texto y cursor resultantes. */
    data class Resultado(val texto: String, val cursor: Int)

    /** Reemplaza la selección [inicio, fin] (cualquier orden; fuera de rango se acota) por
     * [nuevo]. El cursor queda justo tras el texto insertado; con selección inicial vacía equivale
     * a insertar en ese punto de inserción. */
    fun insertar(actual: String, inicio: Int, fin: Int, nuevo: String): Resultado {
        val (i0, f0) = seleccion(actual, inicio, fin)
        // The cursor counts UTF-16 units. Replacing [1, 2] in "abc" with "XY" gives "aXYc" with
        // the cursor at 3.
        return Resultado(actual.replaceRange(i0, f0, nuevo), i0 + nuevo.length)
    }

    /** Sin rango seleccionado: borra el carácter anterior al cursor (un punto de código, ±2 en UTF-16
     *  con astrales). Con rango no vacío lo borra entero. En inicio de campo sin selección no hace
     *  nada. */
    fun retroceso(actual: String, inicio: Int, fin: Int): Resultado {
        val (i0, f0) = seleccion(actual, inicio, fin)
        if (i0 != f0) return Resultado(actual.replaceRange(i0, f0, ""), i0)
        if (i0 == 0) return Resultado(actual, 0)
        // Steps back over a whole surrogate pair. In "a😀" with the cursor at 3, anterior is 1.
        val anterior = actual.offsetByCodePoints(i0, -1)
        return Resultado(actual.replaceRange(anterior, i0, ""), anterior)
    }

    /** Sentido de [mover]. IZQUIERDA/DERECHA: carácter a carácter. ARRIBA/ABAJO: línea a línea.
     *  PRINCIPIO_LINEA/FIN_LINEA: al inicio o al final de la línea en la que está el cursor. */
    enum class Movimiento { IZQUIERDA, DERECHA, ARRIBA, ABAJO, PRINCIPIO_LINEA, FIN_LINEA }

    /** Offset resultante de mover el cursor (acotado a los límites del texto). Si hay un rango
     *  seleccionado, IZQUIERDA/DERECHA colapsan el cursor en el extremo correspondiente; el resto
     *  de movimientos parten del inicio de la selección. */
    fun mover(actual: String, inicio: Int, fin: Int, mov: Movimiento): Int {
        val (i0, f0) = seleccion(actual, inicio, fin)
        return when (mov) {
            Movimiento.IZQUIERDA -> if (i0 != f0) i0
                                    else if (i0 == 0) 0 else actual.offsetByCodePoints(i0, -1)
            Movimiento.DERECHA -> if (i0 != f0) f0
                                  else if (f0 >= actual.length) actual.length
                                  else actual.offsetByCodePoints(f0, 1)
            // At offset 0, lastIndexOf from -1 finds nothing, so the line start is 0.
            Movimiento.PRINCIPIO_LINEA -> principioLinea(actual, i0)
            Movimiento.FIN_LINEA -> finLinea(actual, i0)
            Movimiento.ARRIBA -> {
                // Columna = distancia al inicio de la línea; se acota a la línea destino (en líneas
                // más cortas se queda al final). En la primera línea, a inicio de texto.
                val iL = principioLinea(actual, i0)
                if (iL == 0) 0
                else {
                    val finPrevio = iL - 1                      // índice del '\n' que cierra la línea previa
                    val iPrevio = principioLinea(actual, finPrevio)
                    // Example: in "ab\nwxyz" with the cursor at 7 (column 4), the cursor lands on
                    // 2, the end of the shorter "ab".
                    iPrevio + minOf(i0 - iL, finPrevio - iPrevio)
                }
            }
            Movimiento.ABAJO -> {
                val finL = finLinea(actual, i0)
                // On the last line there is no next line, so the cursor goes to the end of the
                // text.
                if (finL >= actual.length) actual.length
                else {
                    val iSiguiente = finL + 1
                    val finSiguiente = finLinea(actual, iSiguiente)
                    // Example: in "wxyz\nab" with the cursor at 3, the result is 5 + min(3, 2) =
                    // 7, the end of the text.
                    iSiguiente + minOf(i0 - principioLinea(actual, i0), finSiguiente - iSiguiente)
                }
            }
        }
    }

    /** Primera posición tras el '\n' anterior (0 si la línea es la primera). */
    private fun principioLinea(actual: String, pos: Int): Int =
        (actual.lastIndexOf('\n', pos - 1) + 1)

    /** Posición del próximo '\n' (o fin de texto si es la última línea). */
    private fun finLinea(actual: String, pos: Int): Int {
        val i = actual.indexOf('\n', pos)
        return if (i < 0) actual.length else i
    }

    private fun seleccion(actual: String, inicio: Int, fin: Int): Pair<Int, Int> {
        // A negative offset on either end means no caret; both collapse to the end of the text, so
        // new input is appended.
        if (inicio < 0 || fin < 0) return actual.length to actual.length
        // Ends may arrive reversed: [5, 2] becomes (2, 5), then both ends are clamped to the text
        // length.
        val i0 = minOf(inicio, fin).coerceIn(0, actual.length)
        val f0 = maxOf(inicio, fin).coerceIn(0, actual.length)
        return i0 to f0
    }
}
