/*
 * Encodes raw NV12 frames to H.264 with an Android MediaCodec encoder that is opened and started
 * when the object is built. Each codificar call pushes at most one frame and then drains every
 * output buffer that is already ready. The codec-config buffer is kept in cabecera and prepended
 * to each later key frame. All units go through SalidaCodificador.empaquetar. The instance owns
 * the codec, so cerrar must be the last call.
 */
package es.fenvilix.remote

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * Codificador H.264 sobre MediaCodec con entrada NV12. Bit rate ajustable en
 * caliente con [fijarBitrate], clave cada minuto, y la configuración se elige
 * recorriendo [EscaleraCodificador].
 */
class CodificadorH264(
    private val ancho: Int,
    private val alto: Int,
    fps: Int,
    bitrate: Int
) {
    private val codec = abrir(ancho, alto, fps, bitrate)
    /**
     * Reused for each dequeueOutputBuffer call, so its fields describe only the buffer just
     * dequeued.
     */
    private val info = MediaCodec.BufferInfo()
    /**
     * Stays empty until the codec emits its config buffer, so a key frame that arrives earlier is
     * sent without the header.
     */
    private var cabecera = ByteArray(0)

    /**
     * Un fotograma de `ancho x alto` NV12: vuelca a la imagen de entrada (o al
     * buffer lineal si no hay) y devuelve, empaquetadas, las unidades que haya
     * dado el códec.
     */
    fun codificar(nv12: ByteArray, marcaUs: Long, forzarClave: Boolean): ByteArray? {
        // The sync-frame request is set before queuing, so it applies to frames the codec handles
        // after this point.
        if (forzarClave) {
            codec.setParameters(Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            })
        }
        // Waits up to 10 ms (10_000 µs); if no buffer frees up, the frame is dropped but pending
        // output is still drained below.
        val entrada = codec.dequeueInputBuffer(10_000)
        if (entrada >= 0) {
            val imagen = codec.getInputImage(entrada)
            if (imagen != null) {
                copiarNv12(nv12, imagen)
            } else {
                // Fallback copies the bytes as they are, which assumes the buffer expects tightly
                // packed NV12.
                codec.getInputBuffer(entrada)?.let {
                    it.clear()
                    it.put(nv12)
                }
            }
            codec.queueInputBuffer(entrada, 0, nv12.size, marcaUs, 0)
        }
        val unidades = ArrayList<SalidaCodificador.Unidad>()
        while (true) {
            // A timeout of 0 never blocks, and any negative code (try again, format or buffers
            // changed) ends the drain.
            val salida = codec.dequeueOutputBuffer(info, 0)
            if (salida < 0) break
            codec.getOutputBuffer(salida)?.let { buf ->
                if (info.size > 0) {
                    val datos = ByteArray(info.size)
                    // Reads exactly info.size bytes starting at info.offset.
                    buf.position(info.offset)
                    buf.get(datos)
                    when {
                        (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ->
                            // Configuración del códec (SPS+PPS): se guarda para
                            // anteponerla a cada clave
                            cabecera = datos
                        else -> {
                            // Example: a 5000-byte key frame with a 30-byte header becomes one
                            // 5030-byte unit flagged as a key frame.
                            val clave = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            unidades += SalidaCodificador.Unidad(
                                if (clave) cabecera + datos else datos,
                                clave,
                                info.presentationTimeUs
                            )
                        }
                    }
                }
            }
            // Released even when the buffer was empty or null, so the codec can reuse it.
            codec.releaseOutputBuffer(salida, false)
        }
        return SalidaCodificador.empaquetar(unidades)
    }

    /** Fija el bit rate en caliente. */
    fun fijarBitrate(bps: Int) {
        // Takes effect on the running codec without reconfiguring it.
        codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps) })
    }

    /** Detiene y libera el códec. */
    fun cerrar() = try { codec.stop() } finally { codec.release() }

    /**
     * Wraps each plane's buffer and strides, so the copy respects row and pixel padding; YUV420
     * images list their planes as Y, U, V.
     */
    private fun copiarNv12(nv12: ByteArray, img: Image) {
        val planos = img.planes.map {
            CopiaPlanos.Plano(it.buffer, it.rowStride, it.pixelStride)
        }
        CopiaPlanos.copiarNv12(
            nv12, ancho, alto, planos[0], planos[1], planos[2]
        )
    }

    companion object {
        /** Clave cada 60 s. */
        const val INTERVALO_CLAVE_S = 60

        /**
         * Abre el codificador probando las configuraciones de
         * [EscaleraCodificador]; cada configuración rechazada libera su códec.
         */
        fun abrir(ancho: Int, alto: Int, fps: Int, bitrate: Int): MediaCodec =
            EscaleraCodificador.recorrer { escalon ->
                val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                try {
                    val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ancho, alto).apply {
                        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                        // The interval is given in seconds, so with no forced request a key frame
                        // arrives every 60 s.
                        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, INTERVALO_CLAVE_S)
                        if (escalon.perfil) setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                        if (escalon.cbr) setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                        // KEY_LOW_LATENCY exists only from API 30, so older devices skip it even
                        // when the step asks for it.
                        if (escalon.bajaLatencia && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            setInteger(MediaFormat.KEY_LOW_LATENCY, 1) // API 30+
                        }
                    }
                    c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    c.start()
                    Log.i("RFM", "MediaCodec H.264 ${ancho}x$alto: arranca con $escalon")
                    c
                } catch (e: Exception) {
                    Log.w("RFM", "MediaCodec H.264 ${ancho}x$alto: configuración $escalon rechazada", e)
                    // Releasing before rethrowing means no rejected codec stays allocated.
                    c.release()
                    throw e
                }
            }
    }
}
