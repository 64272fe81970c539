package es.fenvilix.remote

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Servicio de accesibilidad del control remoto: toma los gestos del núcleo
 * ([Nativo.nativeSiguienteGesto]) y los hace en la pantalla o en el campo con el foco.
 */
class GestosService : AccessibilityService() {

    private val principal = Handler(Looper.getMainLooper())
    @Volatile private var conectado = false

    override fun onServiceConnected() {
        super.onServiceConnected()
        conectado = true
        cambiar(true)
        thread(isDaemon = true, name = "rfm-gestos") {
            while (conectado) {
                val gesto = Nativo.nativeSiguienteGesto(500)
                if (gesto.isNotEmpty()) principal.post { hacer(JSONObject(gesto)) }
            }
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        desconectar()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        desconectar()
        super.onDestroy()
    }

    private fun desconectar() {
        if (!conectado) return
        conectado = false
        cambiar(false)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    private fun hacer(g: JSONObject) {
        when (g.optString("gesto")) {
            "TOCAR" -> trazo(Path().apply { moveTo(g.getDouble("x").toFloat(), g.getDouble("y").toFloat()) }, 50)
            "ARRASTRAR" -> trazo(
                Path().apply {
                    moveTo(g.getDouble("x1").toFloat(), g.getDouble("y1").toFloat())
                    lineTo(g.getDouble("x2").toFloat(), g.getDouble("y2").toFloat())
                },
                g.optLong("ms", 300).coerceAtLeast(1),
            )
            "TEXTO" -> editar { texto, inicio, fin -> EdicionTexto.insertar(texto, inicio, fin, g.getString("texto")) }
            "TECLA" -> {
                val tecla = g.optString("tecla")
                if (tecla == "RETROCESO") {
                    editar { texto, inicio, fin -> EdicionTexto.retroceso(texto, inicio, fin) }
                } else {
                    val mov = EdicionTexto.Movimiento.entries.firstOrNull { it.name == tecla } ?: return
                    editar { texto, inicio, fin -> EdicionTexto.Resultado(texto, EdicionTexto.mover(texto, inicio, fin, mov)) }
                }
            }
        }
    }

    private fun trazo(path: Path, ms: Long) {
        dispatchGesture(
            GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build(),
            null,
            null,
        )
    }

    /** Aplica [cambio] al campo con el foco: el texto sólo si cambia, y después el cursor. */
    private fun editar(cambio: (String, Int, Int) -> EdicionTexto.Resultado) {
        val campo = rootInActiveWindow?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return
        val actual = campo.text?.toString().orEmpty()
        val r = cambio(actual, campo.textSelectionStart, campo.textSelectionEnd)
        if (r.texto != actual) {
            campo.performAction(
                AccessibilityNodeInfo.ACTION_SET_TEXT,
                Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, r.texto) },
            )
        }
        campo.performAction(
            AccessibilityNodeInfo.ACTION_SET_SELECTION,
            Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, r.cursor)
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, r.cursor)
            },
        )
    }

    companion object {
        /** Si el servicio está conectado ahora. */
        @Volatile var activo = false
            private set

        private val oyentes = CopyOnWriteArrayList<() -> Unit>()

        fun escuchar(oyente: () -> Unit) {
            oyentes += oyente
        }

        fun dejarDeEscuchar(oyente: () -> Unit) {
            oyentes -= oyente
        }

        /** Se llama en el hilo principal, donde Android conecta y desconecta el servicio. */
        private fun cambiar(ahora: Boolean) {
            activo = ahora
            oyentes.forEach { it() }
        }
    }
}
