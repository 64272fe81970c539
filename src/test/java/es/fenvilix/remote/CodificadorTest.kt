package es.fenvilix.remote

import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CodificadorTest {

    /** The device's H.264 encoder: it hands its input on as output, and can refuse a format. */
    private fun codificador(configurado: (MediaFormat) -> Unit = {}) =
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(64, 64, object : CodecConfig.Codec {
            override fun process(i: ByteBuffer, o: ByteBuffer) { o.put(i) }
            override fun onConfigured(f: MediaFormat, s: Surface?, c: MediaCrypto?, flags: Int) = configurado(f)
        }))

    /** Unpacks SalidaCodificador's [key u8][us u64][size u32][bytes] units. */
    private fun unidades(b: ByteArray) = ByteBuffer.wrap(b).run {
        buildList { while (hasRemaining()) add(Triple(get() == 1.toByte(), long, String(ByteArray(int).also { get(it) }))) }
    }

    @Test
    fun cadaClaveLlevaDelanteElSpsPpsGuardado() {
        codificador()
        EscaleraCodificador.olvidar()
        val cod = FabricaCodificador().crear(4, 2, 15, 1_000_000)!!
        val codec = ReflectionHelpers.getField<MediaCodec>(cod, "codec")
        // Besides each frame, the encoder gives out its configuration and key units.
        fun emite(datos: String, flags: Int, us: Long) {
            val i = codec.dequeueInputBuffer(0)
            codec.getInputBuffer(i)!!.put(datos.toByteArray())
            codec.queueInputBuffer(i, 0, datos.length, us, flags)
        }
        val cuadro = "abcdefghijkl" // 4x2 NV12
        cod.codificar(cuadro.toByteArray(), 0, true) // its drain meets the output format change
        emite("SPS", BUFFER_FLAG_CODEC_CONFIG, 1)
        emite("IDR", BUFFER_FLAG_KEY_FRAME, 2)
        val primero = unidades(cod.codificar(cuadro.toByteArray(), 3, false)!!)
        assertEquals(Triple(true, 2L, "SPSIDR"), primero.single { it.first })
        assertTrue(primero.filter { !it.first }.all { it.third == cuadro })
        assertTrue(primero.any { it.second == 3L })
        emite("IDR2", BUFFER_FLAG_KEY_FRAME, 4)
        assertEquals(Triple(true, 4L, "SPSIDR2"), unidades(cod.codificar(cuadro.toByteArray(), 5, false)!!).single { it.first })
        assertNull(SalidaCodificador.empaquetar(emptyList()))
        cod.cerrar()
    }

    @Test
    fun laEscaleraBajaHastaLoAceptadoYLoRecuerda() {
        EscaleraCodificador.olvidar()
        val vistos = mutableListOf<MediaFormat>()
        codificador { vistos += it; require(!it.containsKey(MediaFormat.KEY_PROFILE)) }
        FabricaCodificador().crear(4, 2, 15, 1000)!!.cerrar()
        assertEquals(3, vistos.size)
        assertTrue(vistos[2].containsKey(MediaFormat.KEY_BITRATE_MODE) && vistos[2].containsKey(MediaFormat.KEY_LOW_LATENCY))
        FabricaCodificador().crear(4, 2, 15, 1000)!!.cerrar()
        assertEquals(4, vistos.size)
        codificador { vistos += it; error("rechazado") }
        assertNull(FabricaCodificador().crear(4, 2, 15, 1000))
        assertEquals(7, vistos.size)
    }

    private fun trozo(m: ByteBuffer, desde: Int, n: Int) = m.duplicate().apply { position(desde); limit(desde + n) }.slice()

    /** Copies a 6x4 frame and reads each plane back through its own strides. */
    private fun copia(y: CopiaPlanos.Plano, u: CopiaPlanos.Plano, v: CopiaPlanos.Plano) {
        val nv12 = ByteArray(36) { (it + 1).toByte() }
        CopiaPlanos.copiarNv12(nv12, 6, 4, y, u, v)
        for (f in 0 until 4) for (c in 0 until 6) assertEquals(nv12[f * 6 + c], y.buffer.get(f * y.rowStride + c * y.pixelStride))
        for (f in 0 until 2) for (c in 0 until 3) {
            assertEquals(nv12[24 + f * 6 + c * 2], u.buffer.get(f * u.rowStride + c * u.pixelStride))
            assertEquals(nv12[25 + f * 6 + c * 2], v.buffer.get(f * v.rowStride + c * v.pixelStride))
        }
    }

    @Test
    fun copiaPlanosPlanaresYEntrelazadosConRelleno() {
        val p = CopiaPlanos::Plano
        copia(p(ByteBuffer.allocate(32), 8, 1), p(ByteBuffer.allocate(10), 5, 1), p(ByteBuffer.allocate(10), 5, 1))
        // One chroma block as the codec gives it: the second plane starts a byte later.
        val uv = ByteBuffer.allocate(14)
        copia(p(ByteBuffer.allocate(32), 8, 1), p(trozo(uv, 0, 13), 8, 2), p(trozo(uv, 1, 13), 8, 2))
        val vu = ByteBuffer.allocate(12)
        copia(p(ByteBuffer.allocate(24), 6, 1), p(trozo(vu, 1, 11), 6, 2), p(trozo(vu, 0, 11), 6, 2))
    }
}
