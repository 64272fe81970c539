package es.fenvilix.remote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Lleva la actualización fuera de la actividad: la pantalla puede ocultarse o cerrarse y la descarga
 * sigue. La descarga y su comprobación las hace el núcleo nativo; aquí solo se decide y se informa.
 */
object Actualizador {

    private const val PREFS = "actualizacion"
    private const val CLAVE_RECHAZADA = "rechazada"
    private const val TAG = "RFM"

    /** Fase en curso; null si no hay ninguna actualización en marcha. */
    @Volatile
    var fase: VistaActualizacion.Fase? = null
        private set

    var version: String = ""
        private set
    var recibidos: Long = 0
        private set
    var total: Long = 0
        private set

    /** APK ya descargado, si lo hay. */
    private var ruta: File? = null

    /** Lo pone la actividad para repintarse; aquí se avisa. */
    var oyente: (() -> Unit)? = null

    /** La descarga corre en un hilo de fondo: se vuelve al principal para pintar. */
    private val principal = Handler(Looper.getMainLooper())

    /** Se ofrece la actualización a [version], salvo que ya haya una en marcha o se rechazara. */
    fun ofrecer(app: Context, version: String, tamano: Long, rutaEnCache: String?) {
        // While any phase is set, new offers are ignored, even for a different version.
        if (fase != null) return // ya hay una actualización en marcha; no se abren dos

        // Si ESTA versión ya se rechazó, no se vuelve a ofrecer: el aviso no es insistente.
        if (rechazada(app) == version) {
            Log.i(TAG, "actualización: $version ya se rechazó, no se vuelve a ofrecer")
            return
        }

        this.version = version
        this.recibidos = 0
        this.total = tamano
        // A path that is not an existing file counts as no APK, so it is downloaded.
        this.ruta = rutaEnCache?.let { File(it).takeIf(File::isFile) }
        fase = VistaActualizacion.Fase.PERMISO
        app.startActivity(Intent(app, ActualizacionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // With permission, seguir leaves PERMISO synchronously here, so the screen's reanudar in
        // onResume does nothing and no second download starts.
        seguir(app)
    }

    /** Se vuelve de conceder el permiso de instalación: se sigue donde se iba. */
    fun reanudar(app: Context) {
        if (fase == VistaActualizacion.Fase.PERMISO) seguir(app)
    }

    /**
     * Se abre Ajustes en "instalar apps desconocidas" para ESTA app.
     */
    fun pedirPermiso(pantalla: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${pantalla.packageName}"),
        )
        try {
            pantalla.startActivity(intent)
        } catch (e: Exception) {
            // Sin esa pantalla en el sistema: se marca el error.
            Log.w(TAG, "actualización: no se pudo abrir el ajuste de instalación", e)
            fallar(pantalla)
        }
    }

    /**
     * Se rechaza ESTA versión: se guarda para no volver a ofrecerla y se cierra el aviso.
     */
    fun rechazar(app: Context) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CLAVE_RECHAZADA, version).apply()
        cerrar()
    }

    fun cerrar() {
        fase = null
        notificar()
    }

    /** Se abre el instalador de Android con el APK descargado, si lo hay. */
    fun instalar(app: Context) {
        // Without a downloaded APK nothing happens and the phase is left as it is.
        val apk = ruta ?: return
        val abierto = InstaladorApk.instalar(app, apk)
        Log.i(TAG, "actualización: instalador de Android ${if (abierto) "abierto" else "NO abierto"} para $version")
        if (!abierto) {
            fallar(app)
        }
    }

    fun vista(): VistaActualizacion? = fase?.let { VistaActualizacion.de(it, version, recibidos, total) }

    private fun rechazada(app: Context): String? =
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLAVE_RECHAZADA, null)

    private fun seguir(app: Context) {
        if (!InstaladorApk.puedeInstalar(app)) {
            // Sin permiso no se sigue: la pantalla enseña el botón de darlo.
            notificar()
            return
        }
        if (ruta != null) {
            fase = VistaActualizacion.Fase.INSTALANDO
            notificar()
            instalar(app)
        } else {
            descargar(app)
        }
    }

    /**
     * Se descarga en un hilo de fondo; al terminar se abre el instalador o se marca el error.
     */
    private fun descargar(app: Context) {
        fase = VistaActualizacion.Fase.DESCARGANDO
        recibidos = 0
        notificar()

        val progreso = object : ProgresoDescarga {
            override fun alAvanzar(done: Long, totalBytes: Long) {
                principal.post {
                    // Progress posted after the phase changed (closed, failed or installing) is
                    // dropped so it can't overwrite that state.
                    if (fase != VistaActualizacion.Fase.DESCARGANDO) return@post
                    recibidos = done
                    // A total of zero or less means unknown size. The size given in ofrecer is
                    // kept.
                    if (totalBytes > 0) total = totalBytes
                    notificar()
                }
            }
        }

        thread(isDaemon = true, name = "rfm-descarga") {
            val informe = try {
                val json = Nativo.nativeDescargarActualizacion(
                    Motor.versionApp(app),
                    app.filesDir.path, app.cacheDir.path, Motor.dirClaves(app).path,
                    SelladorKeystore(), progreso,
                )
                JSONObject(json)
            } catch (e: Throwable) {
                JSONObject().put("estado", "ERROR").put("texto", e.toString())
            }
            Log.i(TAG, "actualización: descarga $informe")
            // State and the listener are only touched on the main thread, as for progress.
            principal.post {
                val apk = informe.optString("ruta")
                when {
                    // Descarga lista: se abre el instalador con el APK.
                    informe.optString("estado") == "INSTALAR" && apk.isNotEmpty() -> {
                        ruta = File(apk)
                        // This fills the bar to 100% regardless of the last progress received.
                        recibidos = total
                        fase = VistaActualizacion.Fase.INSTALANDO
                        notificar()
                        instalar(app)
                    }
                    else -> fallar(app)
                }
            }
        }
    }

    private fun fallar(app: Context) {
        // Solo se marca el estado; la pantalla enseña el error.
        fase = VistaActualizacion.Fase.ERROR
        notificar()
    }

    private fun notificar() {
        // With no visible screen there is no listener and the change is only stored.
        oyente?.invoke()
    }
}
