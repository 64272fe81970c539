/*
 * Builds a consent screen from the intent's technician name, permission list and seconds, listing
 * each action and counting down the time left to answer. Accepting opens the system screen-capture
 * permission request, and its result either starts CapturaService, marks the session active and
 * answers yes, or answers no. Rejecting also answers no, and responder makes sure only one answer
 * is ever sent. When the countdown ends, the screen closes without sending any answer. The
 * companion's weak reference to the current instance lets cerrar() close it from elsewhere, and
 * onDestroy cancels the timer and clears that reference.
 */
package es.fenvilix.remote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * El aviso de que entra el técnico: muestra lo que va a poder hacer y un
 * plazo para contestar. Al aceptar se pide el permiso de captura de pantalla.
 */
class ConsentimientoActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vistas.pintarVentana(this)
        // A weak reference lets cerrar() reach this screen without keeping a destroyed activity in
        // memory.
        actual = WeakReference(this)
        // Tocar fuera del aviso no lo cierra.
        setFinishOnTouchOutside(false)

        // A missing technician extra becomes an empty string.
        val tecnico = intent.getStringExtra(EXTRA_TECNICO) ?: ""
        // A missing permissions array becomes a one-element list holding an empty string.
        val pregunta = VistaPregunta.de(
            tecnico,
            intent.getStringArrayExtra(EXTRA_PERMISOS)?.toList() ?: listOf("")
        )
        // The countdown lasts 60 seconds when the extra is absent.
        val segundos = intent.getIntExtra(EXTRA_SEGUNDOS, 60)

        // Lo que va a poder hacer, a la vista antes de dar el sí.
        val tarjeta = Vistas.tarjeta(this)
        // Each action gets one row: an 8dp dot in the primary colour, then its text.
        for (texto in pregunta.acciones) {
            val fila = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, Vistas.dp(this@ConsentimientoActivity, 6), 0, Vistas.dp(this@ConsentimientoActivity, 6))
            }
            fila.addView(
                View(this).apply {
                    background = Vistas.circulo(this@ConsentimientoActivity, Paleta.PRIMARIO, 8)
                },
                LinearLayout.LayoutParams(Vistas.dp(this, 8), Vistas.dp(this, 8)).apply {
                    rightMargin = Vistas.dp(this@ConsentimientoActivity, 14)
                }
            )
            fila.addView(Vistas.texto(this, texto, 17f, Paleta.TEXTO))
            tarjeta.addView(fila)
        }

        // Each button has zero width and weight 1, so the two split the width equally. Their 6dp
        // inner margins leave a 12dp gap between them.
        val botones = LinearLayout(this).apply {
            addView(
                Vistas.botonGrande(this@ConsentimientoActivity, "Aceptar", principal = true) {
                    pedirCaptura()
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    rightMargin = Vistas.dp(this@ConsentimientoActivity, 6)
                }
            )
            addView(
                Vistas.botonGrande(this@ConsentimientoActivity, "Rechazar", principal = false) {
                    responder(false)
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    leftMargin = Vistas.dp(this@ConsentimientoActivity, 6)
                }
            )
        }

        // El tiempo que queda para contestar, en texto y en barra.
        val plazo = Vistas.texto(this, "", 15f, Paleta.SUAVE)
        val barra = BarraPlazo(this)

        val cuerpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                Vistas.dp(this@ConsentimientoActivity, 20), Vistas.dp(this@ConsentimientoActivity, 20),
                Vistas.dp(this@ConsentimientoActivity, 20), Vistas.dp(this@ConsentimientoActivity, 20)
            )
            addView(Vistas.texto(this@ConsentimientoActivity, pregunta.quien, 22f, Paleta.TEXTO, negrita = true))
            addView(Vistas.hueco(this@ConsentimientoActivity, 8))
            addView(Vistas.texto(this@ConsentimientoActivity, pregunta.origen, 16f, Paleta.SUAVE))
            addView(Vistas.hueco(this@ConsentimientoActivity, 14))
            addView(tarjeta)
            addView(Vistas.hueco(this@ConsentimientoActivity, 22))
            addView(Vistas.texto(this@ConsentimientoActivity, pregunta.pregunta, 19f, Paleta.TEXTO, negrita = true))
            addView(Vistas.hueco(this@ConsentimientoActivity, 8))
            addView(plazo)
            addView(Vistas.hueco(this@ConsentimientoActivity, 10))
            addView(barra, LinearLayout.LayoutParams(MATCH_PARENT, Vistas.dp(this@ConsentimientoActivity, 4)))
            addView(Vistas.hueco(this@ConsentimientoActivity, 22))
            addView(botones)
        }

        // The header stays fixed while the body scrolls, and its weight of 1 gives the body all
        // the remaining height.
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                fitsSystemWindows = true
                addView(Vistas.cabecera(this@ConsentimientoActivity, pregunta.titulo, "Soporte Técnico"))
                addView(
                    ScrollView(this@ConsentimientoActivity).apply { addView(cuerpo) },
                    LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
                )
            }
        )

        // The text and a full bar are drawn before the timer starts, so the screen never appears
        // empty.
        pintarPlazo(plazo, barra, segundos, segundos)
        cuenta = object : CountDownTimer(segundos * 1000L, 1000L) {
            // The remaining milliseconds are rounded to the nearest second: 59 600 ms gives 60 and
            // 58 400 ms gives 58.
            override fun onTick(ms: Long) = pintarPlazo(plazo, barra, segundos, ((ms + 500) / 1000).toInt())
            // The screen closes without calling responder, so no answer is sent.
            override fun onFinish() { finish() } // al acabarse el plazo se cierra sin responder
        }.also { it.start() }
    }

    /**
     * The bar's fraction is the time remaining over the total: 15 of 60 gives 0.25. The remaining
     * time is clamped to 0..total, and a total of 0 divides by 1, so the bar is empty instead of
     * dividing by zero.
     */
    private fun pintarPlazo(plazo: TextView, barra: BarraPlazo, total: Int, restante: Int) {
        val malo = VistaPregunta.apurado(restante)
        plazo.text = VistaPregunta.plazo(restante)
        plazo.setTextColor(if (malo) Paleta.PELIGRO else Paleta.SUAVE)
        val parte = restante.coerceIn(0, total).toFloat() / total.coerceAtLeast(1)
        barra.pintar(parte, if (malo) Paleta.PELIGRO else Paleta.PRIMARIO)
    }

    /** La barra que se vacía según pasa el plazo. */
    private class BarraPlazo(contexto: Context) : View(contexto) {
        private val pincel = Paint()
        private var parte = 1f
        init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
        /**
         * invalidate() schedules onDraw with the new fraction and colour.
         */
        fun pintar(parte: Float, color: Int) { this.parte = parte; pincel.color = color; invalidate() }
        /**
         * The whole view is filled with the border colour, then the left part, width times the
         * fraction, is drawn in the current colour.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(Paleta.BORDE)
            canvas.drawRect(0f, 0f, width * parte, height.toFloat(), pincel)
        }
    }

    /**
     * The answer arrives in onActivityResult under the PEDIR_CAPTURA code.
     */
    private fun pedirCaptura() {
        @Suppress("DEPRECATION")
        startActivityForResult(
            getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(),
            PEDIR_CAPTURA
        )
    }

    @Deprecated("Activity sin AndroidX")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored.
        if (requestCode != PEDIR_CAPTURA) return

        // Capture needs both the OK result and the returned intent; anything else is treated as a
        // refusal.
        if (resultCode == RESULT_OK && data != null) {
            // The capture is started and the session marked active before yes is answered and the
            // screen closes.
            CapturaService.iniciar(this, resultCode, data)
            Motor.setSesionActiva(this, true)
            responder(true)
        } else {
            // Captura denegada o sin datos: se rechaza.
            responder(false)
        }
    }

    /** Para contestar una sola vez. */
    private var respondido = false

    private fun responder(aceptar: Boolean) {
        // Both buttons and the capture result lead here, so later taps or a result arriving after
        // an earlier answer send nothing more.
        if (respondido) return
        respondido = true
        Nativo.nativeResponder(aceptar)
        finish()
    }

    override fun onDestroy() {
        // Cancelling the timer stops onTick and onFinish from running on a destroyed activity.
        cuenta?.cancel()
        // The reference is cleared only if it still points here, so a newer instance that already
        // registered itself keeps its own.
        if (actual?.get() === this) actual = null
        super.onDestroy()
    }

    private var cuenta: CountDownTimer? = null

    companion object {
        const val EXTRA_TEXTO = "texto"
        const val EXTRA_TECNICO = "tecnico"
        const val EXTRA_PERMISOS = "permisos"
        const val EXTRA_SEGUNDOS = "segundos"
        private const val PEDIR_CAPTURA = 1

        private var actual: WeakReference<ConsentimientoActivity>? = null

        /** Cierra el aviso abierto, si lo hay. */
        fun cerrar() { actual?.get()?.finish() }
    }
}
