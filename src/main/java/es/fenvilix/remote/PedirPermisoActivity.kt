package es.fenvilix.remote

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import java.lang.ref.WeakReference

/**
 * Una tarjeta que PIDE UN PERMISO concreto, con un botón para abrir su
 * ajuste y otro para rechazar. No lee ninguna respuesta: el permiso se
 * concede en el ajuste del sistema.
 */
class PedirPermisoActivity : Activity() {

    /**
     * Stays null when the extra is missing or unknown, which makes onResume do nothing.
     */
    private var permiso: Pasos.Id? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vistas.pintarVentana(this)
        // Registered even when this card finishes straight away below; onDestroy clears it only if
        // this is still the registered instance.
        actual = WeakReference(this)

        // Se retira el aviso para pedir: el usuario ya está en la tarjeta.
        AvisoPermiso.quitar(this)

        val id = intent.getStringExtra(EXTRA_PERMISO)?.let { Permisos.desde(it) }
        permiso = id
        // Null when the step is done or not in the current list, for example AVISOS when notices
        // don't apply.
        val vista = id?.let { Permisos.vista(it, Ajustes.pasosAhora(this)) }

        if (id == null || vista == null) {
            // Nada que pedir (permiso desconocido, o ya concedido): se cierra
            // dejando el aviso al día.
            Ajustes.publicar(this)
            finish()
            return
        }

        val cuerpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val margen = Vistas.dp(this@PedirPermisoActivity, 20)
            setPadding(margen, margen, margen, margen)
        }
        cuerpo.addView(Vistas.texto(this, vista.titulo, 22f, Paleta.TEXTO, negrita = true))
        cuerpo.addView(Vistas.hueco(this, 10))
        cuerpo.addView(Vistas.texto(this, vista.ayuda, 17f, Paleta.SUAVE))
        cuerpo.addView(Vistas.hueco(this, 24))
        cuerpo.addView(
            Vistas.botonGrande(this, vista.boton, principal = true) { Ajustes.abrir(this, id) },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
        cuerpo.addView(Vistas.hueco(this, 10))
        cuerpo.addView(
            Vistas.botonGrande(this, vista.rechazo, principal = false) { finish() },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )

        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            fitsSystemWindows = true
        }
        raiz.addView(Vistas.cabecera(this, "Permiso pedido", "RFM Remoto"))
        raiz.addView(
            ScrollView(raiz.context).apply { addView(cuerpo) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f),
        )
        setContentView(raiz)
    }

    /**
     * Si el usuario concede el permiso y vuelve, se cierra sola con el aviso
     * al día: sigue abierta solo mientras el paso pedido esté pendiente.
     */
    override fun onResume() {
        super.onResume()
        val pedido = permiso ?: return
        // Closes when the requested step is missing from the fresh list or is already done.
        // Publishing also brings the notice up to date.
        if (Ajustes.publicar(this).none { it.id == pedido && !it.hecho }) finish()
    }

    override fun onDestroy() {
        // Si se rota la pantalla se destruye y relanza con otra instancia,
        // que ya habrá registrado la suya. Borrando a ciegas, la vieja
        // pisaría a la buena y "abierta" mentiría.
        if (actual?.get() === this) actual = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PERMISO = "permiso"

        /**
         * A weak reference, so this static field never keeps a destroyed activity alive.
         */
        private var actual: WeakReference<PedirPermisoActivity>? = null

        /** Para no montar una tarjeta sobre otra. */
        fun abierta(): Boolean = actual?.get() != null
    }
}
