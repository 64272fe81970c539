package es.fenvilix.remote

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast

/**
 * Abre los ajustes del sistema que necesita cada paso. Qué pasos faltan
 * lo decide [Pasos]; el estado de la accesibilidad, [Accesibilidad].
 */
object Ajustes {

    /** Si el servicio de accesibilidad de la app está activado en los ajustes. */
    private fun accesibilidadHabilitada(ctx: Context): Boolean =
        Accesibilidad.habilitadoEnAjustes(
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
            ctx.packageName,
            GestosService::class.java.name,
        )

    /** Modo de la operación de "ajustes restringidos" de la app, o null si
     *  esta versión de Android no la tiene o la consulta falla. */
    private fun modoRestringido(ctx: Context): Int? {
        // The restricted-settings op is only queried from Android 13 (API 33). On older versions
        // the result is null, and callers treat null as not blocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
        return try {
            ctx.getSystemService(AppOpsManager::class.java)
                .unsafeCheckOpNoThrow(OP_AJUSTES_RESTRINGIDOS, ctx.applicationInfo.uid, ctx.packageName)
        } catch (e: RuntimeException) {
            null
        }
    }

    private const val OP_AJUSTES_RESTRINGIDOS = "android:access_restricted_settings"
    private const val PREFS = "accesibilidad"
    private const val CLAVE_FICHA = "fue_a_la_ficha"
    /**
     * Set when the accessibility setting was opened while the block was SIN_AVISAR.
     * [Accesibilidad.bloqueo] reads it as an earlier attempt made in that state.
     */
    private const val CLAVE_INTENTO = "intento_con_bloqueo"

    private fun preferencias(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** El bloqueo según el modo de la operación y el intento anotado. */
    private fun bloqueo(ctx: Context): Accesibilidad.Bloqueo = Accesibilidad.bloqueo(
        modo = modoRestringido(ctx),
        yaIntentado = preferencias(ctx).getBoolean(CLAVE_INTENTO, false),
    )

    /** El estado de la accesibilidad: servicio vivo, ajuste y bloqueo. */
    private fun estadoAccesibilidad(ctx: Context): Accesibilidad.Estado = Accesibilidad.estado(
        conectado = GestosService.activo,
        habilitado = accesibilidadHabilitada(ctx),
        bloqueo = bloqueo(ctx),
    )

    /** Si el permiso de avisos existe en esta versión de Android. */
    private fun avisosAplican(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    private fun avisosPermitidos(ctx: Context): Boolean {
        // Before Android 13 there is no runtime notification permission, so notifications count as
        // allowed.
        if (!avisosAplican()) return true
        return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** La foto de lo pendiente ahora mismo. */
    fun pasosAhora(ctx: Context): List<Pasos.Paso> {
        val battery = ctx.getSystemService(PowerManager::class.java)
        val bateriaQuieta = battery.isIgnoringBatteryOptimizations(ctx.packageName)

        return Pasos.calcular(
            accesibilidad = estadoAccesibilidad(ctx),
            sinRestriccionBateria = bateriaQuieta,
            avisosAplican = avisosAplican(),
            avisosPermitidos = avisosPermitidos(ctx),
            archivosConcedidos = AccesoArchivosActivity.concedido(ctx),
        )
    }

    /** Pasa a la parte nativa si hay acceso a archivos y qué permisos
     *  faltan, ambos sacados de los mismos pasos. */
    fun publicar(ctx: Context, pasos: List<Pasos.Paso> = pasosAhora(ctx)): List<Pasos.Paso> {
        // Both values come from the same list, so the native side never mixes two snapshots. The
        // default argument takes a fresh one.
        Nativo.nativeAccesoArchivos(pasos.any { it.id == Pasos.Id.ARCHIVOS && it.hecho })
        Nativo.nativePermisosFaltan(Permisos.csv(pasos))
        return pasos
    }

    fun abrir(pantalla: Activity, id: Pasos.Id) {
        when (id) {
            Pasos.Id.ACCESIBILIDAD -> abrirAccesibilidad(pantalla)
            Pasos.Id.BATERIA -> irA(
                pantalla,
                peticionBateria(pantalla),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            )
            Pasos.Id.AVISOS -> {
                val ajuste = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pantalla.packageName)
                irA(pantalla, ajuste, null)
            }
            Pasos.Id.ARCHIVOS -> AccesoArchivosActivity.irAlAjuste(pantalla)
            // Este paso no tiene ajuste que abrir.
            Pasos.Id.PANTALLA -> {}
        }
    }

    private fun abrirAccesibilidad(pantalla: Activity) {
        val modo = modoRestringido(pantalla)
        // The mark is cleared before the state is computed below, so that computation already sees
        // it cleared. A null mode counts as not errored.
        if (modo != AppOpsManager.MODE_ERRORED) {
            preferencias(pantalla).edit().remove(CLAVE_INTENTO).apply()
        }

        if (estadoAccesibilidad(pantalla) == Accesibilidad.Estado.RESTRINGIDA) {
            // With the removal above, the attempt mark is always cleared in this branch, whatever
            // the mode.
            if (modo == AppOpsManager.MODE_ERRORED) {
                preferencias(pantalla).edit().remove(CLAVE_INTENTO).apply()
            }
            // Se anota que fuimos a la ficha de la app para mirar el estado
            // al volver; si la ficha no abre, se cae a la lista de apps.
            preferencias(pantalla).edit().putBoolean(CLAVE_FICHA, true).apply()
            irA(
                pantalla,
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${pantalla.packageName}"),
                ),
                Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
            )
            Toast.makeText(pantalla, GUIA_FICHA, Toast.LENGTH_LONG).show()
        } else {
            // The mark is set only for SIN_AVISAR. On the next call, bloqueo() learns that the
            // setting was already tried in that state.
            if (bloqueo(pantalla) == Accesibilidad.Bloqueo.SIN_AVISAR) {
                preferencias(pantalla).edit().putBoolean(CLAVE_INTENTO, true).apply()
            }
            irA(
                pantalla,
                ajusteServicioAccesibilidad(pantalla),
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            )
        }
    }

    /**
     * Al volver de la ficha de la app, si los ajustes restringidos ya no
     * bloquean, se limpian las marcas y, si toca, se abre el ajuste del
     * servicio de accesibilidad.
     */
    fun alVolver(pantalla: Activity) {
        val prefs = preferencias(pantalla)
        val fueALaFicha = prefs.getBoolean(CLAVE_FICHA, false)
        if (fueALaFicha) {
            val modo = modoRestringido(pantalla)
            // A null mode, from older Android or a failed query, counts as unblocked. If the mode
            // is still blocked, both marks stay, so the check runs again on the next return.
            if (modo != AppOpsManager.MODE_ERRORED && modo != AppOpsManager.MODE_IGNORED) {
                prefs.edit().remove(CLAVE_FICHA).remove(CLAVE_INTENTO).apply()

                // fueALaFicha is always true at this point.
                val decidido = Accesibilidad.abrirSoloAlVolver(
                    vieneDeLaFicha = fueALaFicha,
                    modo = modo,
                    habilitado = accesibilidadHabilitada(pantalla),
                )
                if (decidido) {
                    irA(
                        pantalla,
                        ajusteServicioAccesibilidad(pantalla),
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    )
                }
            }
        }
    }

    /** La petición de ignorar la optimización de batería, dirigida al
     *  paquete que elija [AjusteBateria] entre los que la atienden. */
    private fun peticionBateria(pantalla: Activity): Intent {
        val peticion = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${pantalla.packageName}"),
        )
        // Several matching activities can belong to one package, so packages are de-duplicated
        // before choosing.
        val instalados = pantalla.packageManager
            .queryIntentActivities(peticion, 0)
            .map { it.activityInfo.packageName }
            .distinct()
        // When elegir() returns null, the request stays implicit and the system picks the handler.
        AjusteBateria.elegir(instalados)?.let(peticion::setPackage)
        return peticion
    }

    /** Directo al ajuste del servicio de accesibilidad de esta app. */
    private fun ajusteServicioAccesibilidad(pantalla: Activity) =
        Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS").putExtra(
            "android.provider.extra.ACCESSIBILITY_SERVICE_COMPONENT_NAME",
            ComponentName(pantalla, GestosService::class.java).flattenToString(),
        )

    /**
     * A null alternative is dropped, so at most three screens are tried. If all of them fail,
     * nothing opens and nothing is shown.
     */
    private fun irA(pantalla: Activity, primero: Intent, alternativa: Intent?) {
        // Se prueba cada pantalla en orden, y al final los ajustes generales;
        // la que falla se salta sin mostrar error.
        listOfNotNull(primero, alternativa, Intent(Settings.ACTION_SETTINGS)).forEach {
            try {
                pantalla.startActivity(it)
                return
            } catch (e: ActivityNotFoundException) {
                // Se pasa a la siguiente.
            } catch (e: SecurityException) {
                // Se pasa a la siguiente.
            }
        }
    }

    /** La guía que se muestra al abrir la ficha de la app. */
    const val GUIA_FICHA = "Toca ⋮ arriba a la derecha y luego «Permitir ajustes restringidos». " +
        "Después vuelve a RFM Remoto."
}
