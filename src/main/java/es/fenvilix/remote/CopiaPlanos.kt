package es.fenvilix.remote

import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * El copiado de un fotograma NV12 a los planos Y, U y V de destino.
 */
object CopiaPlanos {

    /** Un plano de destino con sus strides. */
    class Plano(val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int)

    /**
     * Copia la Y y después el croma. Si U y V son el mismo bloque entrelazado,
     * uno desplazado un byte del otro, el croma se copia de una vez; si no,
     * muestra a muestra.
     */
    fun copiarNv12(nv12: ByteArray, ancho: Int, alto: Int, y: Plano, u: Plano, v: Plano) {
        copiarY(nv12, ancho, alto, y)
        val ancho2 = (ancho + 1) / 2
        val alto2 = (alto + 1) / 2
        val uv = ancho * alto

        val rapido = u.pixelStride == 2 && v.pixelStride == 2 && u.rowStride == v.rowStride
        // Qué plano va delante en memoria: 1 si es U, -1 si es V, null si no son contiguos.
        val orden: Int? = if (!rapido) null else when {
            contiguo(u.buffer, v.buffer) -> 1
            contiguo(v.buffer, u.buffer) -> -1
            else -> null
        }
        if (orden == null) {
            for (fila in 0 until alto2) {
                for (col in 0 until ancho2) {
                    val i = uv + (fila * ancho2 + col) * 2
                    u.buffer.put(fila * u.rowStride + col * u.pixelStride, nv12[i])
                    v.buffer.put(fila * v.rowStride + col * v.pixelStride, nv12[i + 1])
                }
            }
            return
        }
        // Se escribe a partir del plano que va delante.
        val (primero, segundo) = if (orden == 1) u.buffer to v.buffer else v.buffer to u.buffer
        entrelazado(nv12, uv, ancho2, alto2, u.rowStride, primero, segundo, orden == -1)
    }

    /** La Y, recorrida con los strides del plano. */
    private fun copiarY(nv12: ByteArray, ancho: Int, alto: Int, y: Plano) {
        when {
            y.pixelStride != 1 -> {
                for (fila in 0 until alto) {
                    val base = fila * ancho
                    for (col in 0 until ancho) {
                        y.buffer.put(fila * y.rowStride + col * y.pixelStride, nv12[base + col])
                    }
                }
            }
            y.rowStride == ancho -> { (y.buffer as Buffer).position(0); y.buffer.put(nv12, 0, ancho * alto) }
            else -> for (fila in 0 until alto) {
                (y.buffer as Buffer).position(fila * y.rowStride)
                y.buffer.put(nv12, fila * ancho, ancho)
            }
        }
    }

    /**
     * Si `detrás` empieza un byte después de `delante` en la misma memoria:
     * el primer byte de `detrás` debe ser el segundo de `delante` antes y
     * después de cambiarlo; luego se deja el byte como estaba.
     */
    private fun contiguo(delante: ByteBuffer, detrás: ByteBuffer): Boolean {
        if (delante.limit() < 2 || detrás.limit() < 1) return false
        val viejo = delante.get(1)
        val igual = detrás.get(0) == viejo
        delante.put(1, (viejo.toInt() xor 0xFF).toByte())
        val contiguo = igual && detrás.get(0) == delante.get(1)
        delante.put(1, viejo)
        return contiguo
    }

    /**
     * El croma entrelazado, de una vez si las filas no tienen relleno y fila
     * a fila si lo tienen. Con V delante se copia antes con los pares
     * intercambiados.
     */
    private fun entrelazado(
        nv12: ByteArray, uv: Int, anchoC: Int, alto2: Int, rowStride: Int,
        primero: ByteBuffer, segundo: ByteBuffer, intercambiado: Boolean
    ) {
        val fila = anchoC * 2
        val origen = if (intercambiado) {
            nv12.copyOfRange(uv, uv + fila * alto2).also { intercambiarPares(it) }
        } else nv12
        val desde = if (intercambiado) 0 else uv
        if (rowStride == fila) {
            escribir(origen, desde, fila * alto2, 0, primero, segundo)
        } else {
            for (i in 0 until alto2) escribir(origen, desde + i * fila, fila, i * rowStride, primero, segundo)
        }
    }

    /**
     * Escribe en `primero` lo que cabe en él; el resto va a `segundo`, un byte
     * antes porque está desplazado.
     */
    private fun escribir(
        nv12: ByteArray, desde: Int, largo: Int, destino: Int,
        primero: ByteBuffer, segundo: ByteBuffer
    ) {
        val caben = minOf(largo, primero.limit() - destino)
        (primero as Buffer).position(destino)
        primero.put(nv12, desde, caben)
        for (k in caben until largo) segundo.put(destino + k - 1, nv12[desde + k])
    }

    /** Intercambia cada par de bytes: UV pasa a VU. */
    private fun intercambiarPares(b: ByteArray) {
        var i = 0
        while (i + 1 < b.size) {
            val t = b[i]
            b[i] = b[i + 1]
            b[i + 1] = t
            i += 2
        }
    }
}
