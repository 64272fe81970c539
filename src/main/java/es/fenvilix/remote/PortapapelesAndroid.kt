package es.fenvilix.remote

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * El portapapeles del sistema.
 *
 * Sin gestor, getSystemService da null y NO debe caerse una sesión por no
 * tener portapapeles: leer da null y escribir da false.
 */
class PortapapelesAndroid(contexto: Context) {
    private val app = contexto.applicationContext
    /**
     * as? yields null instead of throwing when the service is missing or has an unexpected type.
     */
    private val gestor = app.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    /** El texto del portapapeles, o null si no tiene o no hay gestor. */
    fun leer(): String? {
        val g = gestor ?: return null
        // El sistema puede negarse a dar el portapapeles: se trata como vacío.
        return try {
            val clip = g.primaryClip ?: return null
            // A clip with no items counts as empty, and only the first item is read.
            if (clip.itemCount == 0) return null
            // coerceToText converts non-text items to text where it can. An empty result becomes
            // null through Portapapeles.texto.
            Portapapeles.texto(clip.getItemAt(0).coerceToText(app)?.toString())
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Lo de [Portapapeles.sinFoco], con la importancia de NUESTRO proceso
     * según el sistema.
     */
    fun sinFoco(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        // Fills info in place for the calling process. Any importance other than 100, including
        // visible, counts as out of focus.
        ActivityManager.getMyMemoryState(info)
        return Portapapeles.sinFoco(info.importance)
    }

    /**
     * Pone el texto en el portapapeles del sistema. Devuelve si se hizo: sin
     * gestor, o si el sistema lo rechaza, da false.
     */
    fun escribir(texto: String): Boolean {
        val g = gestor ?: return false
        return try {
            g.setPrimaryClip(ClipData.newPlainText(Portapapeles.ETIQUETA, texto))
            true
        } catch (_: RuntimeException) {
            false
        }
    }
}
