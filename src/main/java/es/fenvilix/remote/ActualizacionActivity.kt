/*
 * Shows the state of the Actualizador singleton as a scrollable screen with a title, a detail
 * text, a horizontal progress bar and a button area. onResume registers pintar as the listener,
 * resumes the flow and repaints. onPause removes the listener so updates stop reaching this screen
 * while it is hidden. Each repaint rebuilds everything from Actualizador.vista(), and the buttons
 * act on the current phase.
 */
package es.fenvilix.remote

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Pantalla de actualización: enseña el estado de [Actualizador] y los botones de cada fase.
 */
class ActualizacionActivity : Activity() {

    private lateinit var titulo: TextView
    private lateinit var detalle: TextView
    private lateinit var barra: ProgressBar
    private lateinit var contenedorBotones: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vistas.pintarVentana(this)
        titulo = Vistas.texto(this, "", 22f, Paleta.TEXTO, negrita = true)
        detalle = Vistas.texto(this, "", 17f, Paleta.SUAVE)
        barra = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar's scale runs from 0 to 100, so the view's percentage is assigned to it
            // unchanged.
            max = 100
            progressTintList = ColorStateList.valueOf(Paleta.PRIMARIO)
            progressBackgroundTintList = ColorStateList.valueOf(Paleta.BORDE)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, Vistas.dp(this@ActualizacionActivity, 12)).apply {
                topMargin = Vistas.dp(this@ActualizacionActivity, 20)
            }
        }
        // Los botones se rehacen en cada repintado según la fase.
        contenedorBotones = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        val cuerpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Vistas.dp(this@ActualizacionActivity, 20), Vistas.dp(this@ActualizacionActivity, 20),
                Vistas.dp(this@ActualizacionActivity, 20), Vistas.dp(this@ActualizacionActivity, 20))
            addView(titulo)
            addView(Vistas.hueco(this@ActualizacionActivity, 10))
            addView(detalle)
            addView(barra)
            addView(Vistas.hueco(this@ActualizacionActivity, 24))
            addView(contenedorBotones)
        }
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Respeta las barras del sistema.
            fitsSystemWindows = true
            addView(Vistas.cabecera(this@ActualizacionActivity, "Actualización", subtitulo = "RFM Remoto"))
            val desplazable = ScrollView(this@ActualizacionActivity).apply { addView(cuerpo) }
            // Zero height with weight 1 gives the scroll view all the height left under the
            // header, so long content scrolls instead of overflowing.
            addView(desplazable, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        setContentView(raiz)
    }

    override fun onResume() {
        super.onResume()
        // The listener is set before reanudar so that any notification from seguir repaints this
        // screen. The explicit pintar afterwards covers phases other than PERMISO, where reanudar
        // does nothing.
        Actualizador.oyente = { pintar() }
        Actualizador.reanudar(applicationContext)
        pintar()
    }

    override fun onPause() {
        // Clearing the listener before super.onPause stops later progress callbacks from
        // repainting a screen the user no longer sees.
        Actualizador.oyente = null
        super.onPause()
    }

    private fun pintar() {
        // A null view means no update is running, for example after cerrar or rechazar, so the
        // screen closes itself.
        val vista = Actualizador.vista() ?: run { finish(); return }

        titulo.text = vista.titulo
        detalle.text = vista.detalle

        barra.visibility = if (vista.porcentaje == null) View.GONE else View.VISIBLE
        vista.porcentaje?.let { barra.progress = it }

        // pintar runs on every progress notification, so the old buttons must be removed or they
        // would pile up.
        contenedorBotones.removeAllViews()
        val abajo = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)

        vista.boton?.let {
            contenedorBotones.addView(Vistas.botonGrande(this, it, principal = true) { accionPrincipal() }, abajo)
        }
        vista.rechazo?.let {
            // The gap is added only when both buttons are present.
            if (vista.boton != null) contenedorBotones.addView(Vistas.hueco(this, 10))
            contenedorBotones.addView(Vistas.botonGrande(this, it, principal = false) { accionSecundaria() }, abajo)
        }
    }

    private fun accionPrincipal() {
        // The phase is read live from Actualizador, and DESCARGANDO and ERROR leave the primary
        // button without an action.
        when (Actualizador.fase) {
            VistaActualizacion.Fase.PERMISO -> Actualizador.pedirPermiso(this)
            VistaActualizacion.Fase.INSTALANDO -> Actualizador.instalar(applicationContext)
            else -> Unit
        }
    }

    /** El camino de salida: dejar la actualización y seguir con la versión que hay. */
    private fun accionSecundaria() {
        // Only in PERMISO is the version stored as rejected, so ofrecer will not offer it again.
        // In every other phase the screen just closes.
        if (Actualizador.fase == VistaActualizacion.Fase.PERMISO) Actualizador.rechazar(applicationContext)
        else Actualizador.cerrar()
    }
}
