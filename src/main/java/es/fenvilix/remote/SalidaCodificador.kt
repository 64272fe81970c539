package es.fenvilix.remote

import java.nio.ByteBuffer

/** Empaqueta las unidades que entrega el codificador para enviarlas juntas. */
object SalidaCodificador {

    class Unidad(val datos: ByteArray, val clave: Boolean, val marcaUs: Long)

    /** Por unidad: [clave u8][marcaUs u64be][tamaño u32be][bytes]; null si no hay unidades. */
    fun empaquetar(unidades: List<Unidad>): ByteArray? {
        if (unidades.isEmpty()) return null
        // 13 = 1 flag byte + 8 timestamp bytes + 4 length bytes; units of 100 and 50 bytes need
        // 176.
        val salida = ByteBuffer.allocate(unidades.sumOf { 13 + it.datos.size })
        for (unidad in unidades) {
            salida.put((if (unidad.clave) 1 else 0).toByte())
            salida.putLong(unidad.marcaUs)
            salida.putInt(unidad.datos.size)
            salida.put(unidad.datos)
        }
        // The buffer is sized exactly, so the array has no unused tail; ByteBuffer writes
        // big-endian.
        return salida.array()
    }

}
