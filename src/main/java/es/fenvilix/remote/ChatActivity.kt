package es.fenvilix.remote

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.lang.ref.WeakReference

/** El chat con el técnico: los mensajes de la sesión y un campo para contestar. */
class ChatActivity : Activity() {

    private val textos = VistaChat.textos()
    private lateinit var hilo: LinearLayout
    private lateinit var vacio: TextView
    private lateinit var campo: EditText
    private var delante = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vistas.pintarVentana(this)
        actual = WeakReference(this)
        // El mensaje ya se ve aquí: sobra el aviso.
        AvisoChat.quitar(this)

        vacio = Vistas.texto(this, textos.vacio, 15f, Paleta.SUAVE)
        hilo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val margen = Vistas.dp(this@ChatActivity, 20)
            setPadding(margen, margen, margen, margen)
            addView(vacio)
        }
        campo = EditText(this).apply {
            hint = textos.campo
            setTextColor(Paleta.TEXTO)
            setHintTextColor(Paleta.SUAVE)
        }
        val pie = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val margen = Vistas.dp(this@ChatActivity, 20)
            setPadding(margen, 0, margen, margen)
            addView(campo, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(Vistas.hueco(this@ChatActivity, 8))
            addView(Vistas.botonGrande(this@ChatActivity, textos.enviar, principal = true) { enviar() },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                fitsSystemWindows = true
                addView(Vistas.cabecera(this@ChatActivity, textos.titulo, textos.subtitulo))
                addView(ScrollView(this@ChatActivity).apply { addView(hilo) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                addView(pie)
            },
        )
        intent.getStringExtra("texto")?.let { anadir(VistaChat.linea(textos.tecnico, it), Paleta.TEXTO) }
    }

    private fun anadir(linea: String, color: Int) {
        hilo.removeView(vacio)
        hilo.addView(Vistas.texto(this, linea, 16f, color).apply {
            setPadding(0, 0, 0, Vistas.dp(this@ChatActivity, 10))
        })
    }

    private fun enviar() {
        val texto = campo.text.toString()
        if (!VistaChat.vale(texto)) return
        if (!Nativo.nativeChatRespuesta(texto)) {
            anadir(textos.noSale, Paleta.PELIGRO)
            return
        }
        // Sin nombre propio, la línea del usuario es sólo su texto.
        anadir(if (textos.usted.isEmpty()) VistaChat.limpiar(texto) else VistaChat.linea(textos.usted, texto), Paleta.PRIMARIO)
        campo.setText("")
    }

    override fun onResume() {
        super.onResume()
        delante = true
    }

    override fun onPause() {
        delante = false
        super.onPause()
    }

    override fun onDestroy() {
        if (actual?.get() === this) actual = null
        super.onDestroy()
    }

    companion object {
        private var actual: WeakReference<ChatActivity>? = null

        /** Si el chat está a la vista. */
        fun visible(): Boolean = actual?.get()?.delante == true

        /** Añade un mensaje del técnico al chat abierto. */
        fun anadirAlHilo(texto: String) {
            actual?.get()?.let { it.anadir(VistaChat.linea(it.textos.tecnico, texto), Paleta.TEXTO) }
        }
    }
}
