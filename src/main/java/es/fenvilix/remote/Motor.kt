package es.fenvilix.remote

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Estado del motor y enlace con el núcleo nativo ([Nativo]): alta de la
 * estación, arranque del núcleo, eventos y cierre.
 */
object Motor {

    private const val TAG = "RFM"

    /**
     * Volatile because the events thread reads it in its loop; setting it false makes that loop
     * end.
     */
    @Volatile var encendido = false
        private set
    @Volatile var rfmId = ""
        private set
    @Volatile var estado = ""
        private set

    /**
     * Copy-on-write so listeners can be added or removed while another thread walks the list;
     * calls are made on the main thread.
     */
    private val oyentes = CopyOnWriteArrayList<(String) -> Unit>()
    private val principal = Handler(Looper.getMainLooper())

    @Volatile private var hilo: Thread? = null
    @Volatile private var arrancando = false

    fun escuchar(oyente: (String) -> Unit) {
        oyentes += oyente
    }

    fun dejarDeEscuchar(oyente: (String) -> Unit) {
        oyentes -= oyente
    }

    /** Hay una sesión en curso: mientras dure, [Despierto] está activado. */
    @Volatile var sesionActiva = false
        private set

    fun setSesionActiva(ctx: Context, activa: Boolean) {
        // Returns early when nothing changes, so each Despierto.activar is paired with at most one
        // desactivar.
        if (sesionActiva == activa) return
        sesionActiva = activa
        if (activa) Despierto.activar(ctx) else Despierto.desactivar()
    }

    /**
     * Arranca el motor. Sólo actúa si no hay ninguno ya (hilo nulo y sin
     * arranque en marcha); el alta corre en un hilo propio.
     */
    @Synchronized
    fun arrancar(ctx: Context): String? {
        // arrancando stays true from here until the registration or the core start fails, or a
        // shutdown clears it; hilo is set only after the core starts. A second call in that window
        // does nothing. The result is always null.
        if (hilo != null || arrancando) return null
        arrancando = true
        // The thread keeps only the application context, not the Activity passed in.
        val app = ctx.applicationContext
        thread(isDaemon = true, name = "rfm-alta") { darDeAlta(app) }
        return null
    }

    private fun publicar(texto: String) {
        // estado changes at once on the calling thread; listeners see the text later, on the main
        // thread.
        estado = texto
        principal.post { oyentes.forEach { it(texto) } }
    }

    /**
     * Da de alta la estación en el núcleo con la configuración y el nombre
     * del equipo; si el núcleo pide reintentar, espera y vuelve a probar.
     */
    private fun darDeAlta(app: Context) {
        publicar(app.getString(R.string.arrancando))
        while (true) {
            val r = try {
                JSONObject(
                    Nativo.nativeAlta(
                        configuracion(app),
                        nombreEquipo(app),
                        app.filesDir.path,
                        dirClaves(app).path,
                        SelladorKeystore(),
                    )
                )
            } catch (e: Exception) {
                // Any exception from the call or from parsing becomes a non-OK result, so the else
                // branch clears arrancando and reports it.
                JSONObject().put("estado", "FATAL").put("texto", e.toString())
            }
            when (r.optString("estado")) {
                "OK" -> {
                    rfmId = r.getString("rfm_id")
                    arrancarNucleo(app)
                    comprobarActualizacion(app)
                    return
                }
                // Espera `espera_s` segundos (al menos 1) y vuelve a intentarlo.
                "REINTENTAR" -> {
                    publicar(r.optString("texto"))
                    // Missing espera_s means 30 s; 0 or negative means 1 s; 5 gives 5000 ms. The
                    // loop keeps retrying for as long as the core answers REINTENTAR.
                    Thread.sleep(r.optLong("espera_s", 30).coerceAtLeast(1) * 1000)
                }
                else -> {
                    arrancando = false
                    publicar(app.getString(R.string.no_arranca, r.optString("texto")))
                    return
                }
            }
        }
    }

    /**
     * La configuración de esta instalación: primero el fichero guardado,
     * luego la que lleva el propio APK y por último la de los activos.
     */
    private fun configuracion(app: Context): String? {
        // The saved file wins over the one in the APK, which wins over the asset; null is passed
        // on when none of the three exists.
        File(app.filesDir, "rfm-remote.conf").let {
            if (it.exists()) return it.readText()
        }
        ConfApk.leer(File(app.applicationInfo.sourceDir))?.let { return it }
        return try {
            app.assets.open("rfm-remote.conf").bufferedReader().use { it.readText() }
        } catch (_: FileNotFoundException) {
            null
        }
    }

    /** Evita buscar actualización más de una vez por proceso. */
    private val actualizacionEmpezada = AtomicBoolean(false)

    /**
     * Pregunta al núcleo, en un hilo propio, si hay una versión más nueva
     * y, si la hay, la ofrece con [Actualizador].
     */
    private fun comprobarActualizacion(app: Context) {
        // Only the first successful start in the process searches; later ones just log.
        if (!actualizacionEmpezada.compareAndSet(false, true)) {
            Log.i(TAG, "actualización: ya se comprobó en este arranque")
            return
        }
        val version = versionApp(app)
        Log.i(TAG, "actualización: buscando (versión propia '$version')")
        thread(isDaemon = true, name = "rfm-actualizacion") {
            val r = try {
                JSONObject(
                    Nativo.nativeBuscarActualizacion(
                        version, app.filesDir.path, app.cacheDir.path, dirClaves(app).path,
                        SelladorKeystore(),
                    ),
                )
            } catch (t: Throwable) {
                // Throwable, not just Exception, so errors also end up here; ERROR matches no
                // branch below and is only logged.
                JSONObject().put("estado", "ERROR").put("texto", "$t")
            }
            Log.i(TAG, "actualización: resultado $r")
            when (r.optString("estado")) {
                "INSTALAR", "DISPONIBLE" -> {
                    val estado = r.optString("estado")
                    // Para instalar hace falta la ruta de la APK.
                    val ruta = r.optString("ruta")
                    // DISPONIBLE may come without a path; it is then passed to Actualizador as
                    // null.
                    if (estado == "INSTALAR" && ruta.isEmpty()) {
                        Log.w(TAG, "actualización: el núcleo no dio la ruta de la APK")
                        return@thread
                    }
                    principal.post {
                        // INSTALAR: el tamaño de la APK en `ruta`; DISPONIBLE: el que da el núcleo.
                        val peso = if (estado == "INSTALAR") File(ruta).length() else r.optLong("tamano")
                        Actualizador.ofrecer(app, r.optString("version"), peso, ruta.ifEmpty { null })
                    }
                }
            }
        }
    }

    /** El `versionName` de este APK, o "" si no se puede leer. */
    fun versionApp(ctx: Context): String {
        val v = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Exception) {
            return ""
        }
        // versionName can be null; it becomes "".
        return v ?: ""
    }

    /** Directorio de las claves de la estación, fuera de las copias de seguridad. */
    fun dirClaves(app: Context): File =
        File(app.noBackupFilesDir, "claves")

    private fun arrancarNucleo(app: Context) {
        // The screen size is read only once, when the core starts.
        val (ancho, alto) = pantalla(app)
        val fabrica = if (FabricaCodificador.disponible()) FabricaCodificador() else null
        val conf = File(app.filesDir, "rfm-remote.json").readText()
        val err = Nativo.nativeArrancar(
            conf, nombreEquipo(app), ancho, alto,
            dirClaves(app).path,
            SelladorKeystore(),
            fabrica, PortapapelesAndroid(app))
        if (err != null) {
            // Clearing arrancando lets arrancar be called again.
            arrancando = false
            publicar(app.getString(R.string.no_arranca, err))
            return
        }
        Ajustes.publicar(app)
        // Keeps the last text already published (for example a REINTENTAR message) instead of
        // overwriting it. Published before the events thread starts, so it can't paint over the
        // core's first ESTADO.
        publicar(estado.ifEmpty { app.getString(R.string.arrancando) })
        // Set before the thread starts, or its loop would exit at once.
        encendido = true
        // Recoge los eventos del núcleo y los atiende en el hilo principal.
        hilo = thread(isDaemon = true, name = "rfm-eventos") {
            while (encendido) {
                // The 500 ms wait bounds how long the loop takes to notice encendido turned false.
                val ev = Nativo.nativeSiguienteEvento(500) ?: continue
                principal.post { manejar(app, JSONObject(ev)) }
            }
        }
    }

    /** Aplica las acciones de cierre que decide [Cierre]. */
    fun cerrar(pantalla: Activity) {
        val app = pantalla.applicationContext
        // Actions run in the order Cierre returns them.
        for (accion in Cierre.acciones()) when (accion) {
            Cierre.Accion.PARAR_CAPTURA -> {
                setSesionActiva(app, false)
                CapturaService.parar(app)
                ConsentimientoActivity.cerrar()
            }

            Cierre.Accion.PARAR_NUCLEO -> {
                // Stops the events loop before the core is stopped.
                encendido = false
                // El núcleo se para fuera del hilo principal; después se
                // cierra la pantalla y se acaba el proceso.
                thread(isDaemon = true, name = "rfm-cierre") {
                    Nativo.nativeParar()
                    principal.post {
                        // hilo is cleared only after nativeParar returns, so arrancar cannot start
                        // a new motor while the old one is still stopping.
                        hilo = null
                        arrancando = false
                        rfmId = ""
                        publicar("")
                        pantalla.finishAndRemoveTask()
                        // The 300 ms delay gives finishAndRemoveTask time to act before the
                        // process is killed.
                        principal.postDelayed(
                            { Process.killProcess(Process.myPid()) },
                            300,
                        )
                    }
                }
            }

            // No requieren nada aquí.
            Cierre.Accion.CERRAR_PANTALLA, Cierre.Accion.ACABAR_PROCESO -> {}
        }
    }

    /** Atiende un evento del núcleo según su `tipo`. */
    private fun manejar(app: Context, e: JSONObject) {
        when (e.getString("tipo")) {
            "ESTADO" -> {
                estado = e.getString("texto")
                // De vuelta a "Disponible para soporte": la sesión ha terminado.
                if (sesionActiva && estado.endsWith("Disponible para soporte")) {
                    setSesionActiva(app, false)
                    CapturaService.parar(app)
                }
                // Already on the main thread, so listeners are called directly rather than posted.
                oyentes.forEach { it(estado) }
            }

            "PEDIR_PERMISO" -> pedirPermiso(app, e.getString("permiso"))

            "PERMISOS_MOVIL" -> Ajustes.publicar(app)

            "PREGUNTA" -> app.startActivity(
                Intent(app, ConsentimientoActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(ConsentimientoActivity.EXTRA_TEXTO, e.getString("texto"))
                    .putExtra(ConsentimientoActivity.EXTRA_TECNICO, e.optString("tecnico"))
                    .putExtra(ConsentimientoActivity.EXTRA_PERMISOS, e.optJSONArray("permisos")
                        // Sin lista de permisos, sólo "VER".
                        ?.let { a -> Array(a.length()) { i -> a.getString(i) } }
                        ?: arrayOf("VER"),
                    )
                    .putExtra(ConsentimientoActivity.EXTRA_SEGUNDOS, e.getInt("segundos")),
            )

            "ACCESO_ARCHIVOS" -> pedirAccesoArchivos(app)

            "ABRIR_DESCARGAS" -> AbrirDescargas.desdeApp(app)

            "CHAT" -> abrirChat(app, e.optString("texto"))

            "CERRAR_PREGUNTA" -> ConsentimientoActivity.cerrar()
        }
    }

    /** Responde al núcleo si hay acceso a los archivos y, si hace falta, lo pide. */
    private fun pedirAccesoArchivos(app: Context) {
        // ultimaPreguntaArchivos starts at 0 until the first request; decidir gets it together
        // with the current time.
        val ahora = System.currentTimeMillis()
        when (
            AccesoArchivos.decidir(
                AccesoArchivosActivity.concedido(app),
                ultimaPreguntaArchivos,
                ahora,
                AccesoArchivosActivity.abierta(),
            )
        ) {

            AccesoArchivos.Accion.FALTA -> Nativo.nativeAccesoArchivos(false)

            AccesoArchivos.Accion.DARLO -> Nativo.nativeAccesoArchivos(true)

            AccesoArchivos.Accion.PEDIRLO -> {
                // The core is told "no" first; the time is recorded before the screen opens, so
                // the next decision sees it.
                Nativo.nativeAccesoArchivos(false)
                ultimaPreguntaArchivos = ahora
                app.startActivity(
                    Intent(app, AccesoArchivosActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    /** Cuándo se abrió por última vez [AccesoArchivosActivity] para pedir el acceso. */
    @Volatile private var ultimaPreguntaArchivos = 0L

    /**
     * Muestra el mensaje del chat en la forma que decide [VistaChat]; si
     * Android no deja abrir la pantalla, queda el aviso de [AvisoChat].
     */
    private fun abrirChat(app: Context, texto: String) {
        when (VistaChat.forma(ChatActivity.visible(), GestosService.activo)) {

            VistaChat.Forma.ANADIR -> ChatActivity.anadirAlHilo(texto)

            VistaChat.Forma.ABRIR ->
                try {
                    app.startActivity(
                        Intent(app, ChatActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("texto", texto),
                    )
                } catch (_: SecurityException) {
                    AvisoChat.mostrar(app, texto)
                }

            VistaChat.Forma.AVISO -> AvisoChat.mostrar(app, texto)
        }
    }

    /**
     * Avisa del permiso que pide el núcleo y abre [PedirPermisoActivity]
     * si no está ya abierta.
     */
    private fun pedirPermiso(app: Context, permiso: String) {
        // An unknown permission, or one with no view for the current steps, shows nothing.
        val id = Permisos.desde(permiso) ?: return
        val vista = Permisos.vista(id, Ajustes.pasosAhora(app)) ?: return
        AvisoPermiso.mostrar(app, permiso, vista)
        if (!PedirPermisoActivity.abierta()) {
            try {
                app.startActivity(
                    Intent(app, PedirPermisoActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(PedirPermisoActivity.EXTRA_PERMISO, permiso),
                )
            } catch (_: SecurityException) {
                // Sin la ventana queda el aviso.
            }
        }
    }

    /** Ancho y alto reales de la pantalla principal. */
    fun pantalla(ctx: Context): Pair<Int, Int> {
        // Real metrics include the system bars. getRealMetrics is deprecated on newer Android,
        // hence the suppression.
        val display = ctx.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
        val m = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(m)
        return m.widthPixels to m.heightPixels
    }

    /** El nombre del equipo de los ajustes globales o, si no hay, marca y modelo. */
    private fun nombreEquipo(ctx: Context): String =
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"
}
