package es.fenvilix.remote

import android.media.MediaCodecList
import android.util.Log

/** Crea codificadores H.264; devuelve null si no se puede crear. */
class FabricaCodificador {
    fun crear(ancho: Int, alto: Int, fps: Int, bitrate: Int): CodificadorH264? =
        try { CodificadorH264(ancho, alto, fps, bitrate) }
        catch (e: Exception) {
            // Construction failures are logged with the frame size and returned as null.
            Log.w("RFM", "MediaCodec H.264 ${ancho}x$alto: no se pudo crear el codificador", e)
            null
        }

    /**
     * Matches the "video/avc" MIME type case-insensitively, among encoders only.
     */
    companion object {
        /** Si hay algún codificador H.264 en este equipo. */
        fun disponible(): Boolean = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos.any { it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", true) } }
    }
}
