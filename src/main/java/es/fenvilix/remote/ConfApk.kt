package es.fenvilix.remote

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lee un apartado propio (ID_CONF) del bloque de firma del APK.
 */
object ConfApk {

    /** Identificador del apartado de configuración en el bloque de firma. */
    const val ID_CONF = 0x52464D43L

    /** Firma del registro de fin de directorio central (EOCD). */
    private const val FIRMA_EOCD = 0x06054b50L
    private const val TAM_EOCD = 22
    private const val MAX_COMENTARIO = 65535
    private val MAGIA = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    /** Tamaño máximo aceptado del bloque de firma. */
    private const val MAX_BLOQUE = 1 shl 20

    /** El apartado como texto UTF-8, o null si no se encuentra. */
    fun leer(apk: File): String? = leerBytes(apk)?.toString(Charsets.UTF_8)

    fun leerBytes(apk: File): ByteArray? = try {
        RandomAccessFile(apk, "r").use { buscar(it) }
    } catch (e: Exception) {
        null
    }

    private fun buscar(f: RandomAccessFile): ByteArray? {
        val tam = f.length()
        if (tam < TAM_EOCD) return null
        // The comment holds at most 65535 bytes, so the EOCD lies within the last 22 + 65535
        // bytes.
        val ventana = minOf(tam, (TAM_EOCD + MAX_COMENTARIO).toLong()).toInt()
        val buf = ByteArray(ventana)
        f.seek(tam - ventana)
        f.readFully(buf)
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        // Scans from the end and accepts only a record whose comment length reaches exactly the
        // end of the file. An empty comment gives i = ventana - 22.
        val eocd = (ventana - TAM_EOCD downTo 0).firstOrNull { i ->
            bb.getInt(i).toLong() and 0xffffffffL == FIRMA_EOCD &&
                TAM_EOCD + (bb.getShort(i + 20).toInt() and 0xffff) == ventana - i
        } ?: return null
        val offsetCd = bb.getInt(eocd + 16).toLong() and 0xffffffffL
        // At least 24 footer bytes plus the 8-byte leading size must fit before the central
        // directory.
        if (offsetCd < 32 || offsetCd > tam) return null
        // Pie del bloque de firma: tamaño (8 bytes) y firma mágica (16 bytes)
        val cola = ByteArray(24)
        f.seek(offsetCd - 24)
        f.readFully(cola)
        if (!cola.copyOfRange(8, 24).contentEquals(MAGIA)) return null
        val nBloque = ByteBuffer.wrap(cola).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
        // The size excludes the leading 8-byte field. The 1 MiB cap bounds the allocation.
        if (nBloque < 24 || nBloque > MAX_BLOQUE || nBloque > offsetCd - 8) return null
        val total = nBloque.toInt() + 8
        val bloque = ByteArray(total)
        f.seek(offsetCd - 8 - nBloque)
        f.readFully(bloque)
        val lector = ByteBuffer.wrap(bloque).order(ByteOrder.LITTLE_ENDIAN)
        // The leading size must equal the one in the footer.
        if (lector.getLong(0) != nBloque) return null
        val tope = total - 24
        var p = 8
        while (p < tope) {
            if (p + 12 > tope) return null
            val tPar = lector.getLong(p)
            // A pair's length covers the 4-byte id plus the value and must end before the footer.
            if (tPar < 4 || tPar > tope - p - 8) return null
            if (lector.getInt(p + 8).toLong() and 0xffffffffL == ID_CONF) {
                // The value runs from after the id to the end of the pair.
                return bloque.copyOfRange(p + 12, p + 8 + tPar.toInt())
            }
            p += 8 + tPar.toInt()
        }
        return null
    }
}
