/*
 * Shows an explanation of why file access is wanted, with one button that requests access and one
 * that closes the screen. Below API 30 the button asks for the storage permissions; from API 30 it
 * opens the all-files settings. A static weak reference lets callers ask through abierta() whether
 * the screen is showing. Whenever the screen resumes or gets a permission result, it rechecks
 * access; once access is granted, it reports this through Nativo.nativeAccesoArchivos(true) and
 * finishes.
 */
package es.fenvilix.remote

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ScrollView
import java.lang.ref.WeakReference

/**
 * El aviso antes de pedir el acceso a los archivos.
 */
class AccesoArchivosActivity : Activity() {

    companion object {
        const val EXTRA_TECNICO = "tecnico"

        /** La pantalla abierta, si la hay. */
        private var actual: WeakReference<AccesoArchivosActivity>? = null

        /**
         * The reference is weak so the static field never keeps a finished activity alive; get()
         * also returns null after collection.
         */
        fun abierta(): Boolean = actual?.get() != null

        /** Si ya tiene el acceso a los archivos. */
        fun concedido(ctx: Context): Boolean =
            if (AccesoArchivos.via(Build.VERSION.SDK_INT) == AccesoArchivos.Via.AJUSTE_TODOS_LOS_ARCHIVOS)
                /**
                 * Below API 30, both read and write must be granted, so either one missing gives
                 * false.
                 */
                Environment.isExternalStorageManager()
            else
                ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        private val PEDIR_ALMACENAMIENTO = 2

        fun irAlAjuste(pantalla: Activity) {
            val via = AccesoArchivos.via(Build.VERSION.SDK_INT)
            if (via == AccesoArchivos.Via.PERMISOS_DE_ALMACENAMIENTO) {
                // The answer from the system dialog arrives in onRequestPermissionsResult, which
                // ignores the request code and rechecks access.
                pantalla.requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ),
                    PEDIR_ALMACENAMIENTO,
                )
                return
            }
            // The list goes from most specific to most generic: this app's own all-files page,
            // then the list of apps with that access, then the main settings.
            val destino = listOf(
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${pantalla.packageName}"),
                ),
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                Intent(Settings.ACTION_SETTINGS),
            )
            // El primero que se pueda abrir.
            for (intent in destino) {
                // A missing activity or a refused launch moves on to the next intent. If all three
                // fail, nothing happens and the screen stays open.
                try {
                    pantalla.startActivity(intent)
                    break
                } catch (_: ActivityNotFoundException) {
                } catch (_: SecurityException) {
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Vistas.pintarVentana(this)
        // This is set before the view is built, so abierta() reports true from this point on.
        actual = WeakReference(this)

        // A missing extra becomes an empty string, and vista() then substitutes a generic
        // technician name.
        val vista = AccesoArchivos.vista(intent.getStringExtra(EXTRA_TECNICO).orEmpty())
        val cuerpo = LinearLayout(this)
        cuerpo.orientation = LinearLayout.VERTICAL
        cuerpo.setPadding(Vistas.dp(this, 20), Vistas.dp(this, 20), Vistas.dp(this, 20), Vistas.dp(this, 20))
        cuerpo.addView(Vistas.texto(this, vista.titulo, 22f, Paleta.TEXTO, negrita = true))
        cuerpo.addView(Vistas.hueco(this, 10))
        cuerpo.addView(Vistas.texto(this, vista.ayuda, 17f, Paleta.SUAVE))
        cuerpo.addView(Vistas.hueco(this, 24))

        // The screen stays open after launching the settings; onResume detects the grant on
        // return.
        cuerpo.addView(Vistas.botonGrande(this, vista.boton, principal = true) { irAlAjuste(this) },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        cuerpo.addView(Vistas.hueco(this, 10))
        cuerpo.addView(Vistas.botonGrande(this, vista.rechazo, principal = false) { finish() },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val pagina = LinearLayout(this)
        pagina.orientation = LinearLayout.VERTICAL
        pagina.fitsSystemWindows = true
        pagina.addView(Vistas.cabecera(this, "Archivos del móvil", "RFM Remoto"))
        val desplazable = ScrollView(pagina.context)
        desplazable.addView(cuerpo)
        pagina.addView(desplazable, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(pagina)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        avisarSiConcedido()
    }

    /** Al volver del ajuste, si ya lo ha concedido, se avisa y se cierra. */
    override fun onResume() {
        super.onResume()
        // This also runs on first display, so if access is already granted the screen closes at
        // once.
        avisarSiConcedido()
    }

    private fun avisarSiConcedido() {
        if (!concedido(this)) return
        Nativo.nativeAccesoArchivos(true)
        finish()
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer instance created
        // before this one is destroyed keeps its own reference.
        if (actual?.get() === this) actual = null
        super.onDestroy()
    }
}
