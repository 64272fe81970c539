/*
 * The start: runs the app as a phone would, with Robolectric as its host (it is not a test and
 * is not named like one). It builds MainActivity, keeps the main looper turning in real time,
 * opens each activity and service that the app starts, and prints the top screen's visible texts
 * and [buttons] whenever they change. It reads the phone user's actions from standard input:
 * `pulsar <texto>`, `escribir <texto>`, `atras`, `fin`. Android's own screens are printed by their
 * intent; the screen-capture prompt takes `pulsar Empezar ahora` (the grant, through the
 * stand-in in stubs/) or `pulsar Cancelar`, and each settings screen that the app opens takes
 * `pulsar Permitir`, which turns that setting on as the phone user does there. Notifications and
 * the gestures that the accessibility service performs are printed as the phone shows them.
 */
package es.fenvilix.remote

import android.Manifest
import android.accessibilityservice.GestureDescription
import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import es.fenvilix.remote.Telefono.recorrer
import es.fenvilix.remote.stubs.ProyeccionConcedida
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.callInstanceMethod

@RunWith(RobolectricTestRunner::class)
class Arranque : EnElTelefono() {

    private val pantallas = mutableListOf<ActivityController<out Activity>>()
    private val servicios = mutableMapOf<String, ServiceController<out Service>>()
    /** Android's own screen on top (settings, installer, capture prompt), with who opened it. */
    private var sistema: Pair<Intent, Activity>? = null
    private var ultimo = ""
    private var ultimoAviso: CharSequence? = null
    private var notificaciones = setOf<String>()
    /** The accessibility service, once Android has bound it, and how many of its gestures were printed. */
    private var gestos: GestosService? = null
    private var gestosVistos = 0

    /** What `pulsar Permitir` turns on in each of Android's settings screens that the app opens. */
    private val permitir: Map<String, () -> Unit> = mapOf(
        "android.settings.ACCESSIBILITY_DETAILS_SETTINGS" to ::activarGestos,
        Settings.ACTION_ACCESSIBILITY_SETTINGS to ::activarGestos,
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to ::bateriaConcedida,
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS to ::bateriaConcedida,
        Settings.ACTION_APP_NOTIFICATION_SETTINGS to { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) },
        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION to { todosLosArchivos(AppOpsManager.MODE_ALLOWED) },
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to { shadowOf(app.packageManager).setCanRequestPackageInstalls(true) },
    )

    private val top: Activity? get() = pantallas.lastOrNull()?.get()

    @Test
    fun arrancar() {
        val ordenes = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { ordenes.put(it) }
            ordenes.put("fin")
        }
        // Every phone has its shared storage; Robolectric's device starts without one.
        ShadowEnvironment.addExternalDir("almacenamiento")
        // A new phone has not given all-files access; Robolectric's allows it by default.
        todosLosArchivos(AppOpsManager.MODE_ERRORED)
        pantallas += Robolectric.buildActivity(MainActivity::class.java).setup()
        while (pantallas.isNotEmpty()) {
            girar(50)
            val orden = ordenes.poll(50, TimeUnit.MILLISECONDS)?.trim() ?: continue
            println("> $orden")
            when {
                orden == "fin" -> break
                orden == "atras" -> atras()
                orden.startsWith("pulsar ") -> pulsar(orden.removePrefix("pulsar ").trim())
                orden.startsWith("escribir ") -> escribir(orden.removePrefix("escribir "))
                else -> println("(órdenes: pulsar <texto>, escribir <texto>, atras, fin)")
            }
        }
        girar(400)
    }

    /** Turns the main looper for `ms` of real time, then opens and closes what the app asked for. */
    private fun girar(ms: Long) {
        val fin = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
            abrirLoPedido()
            cerrarLoAcabado()
            mostrar()
        } while (System.currentTimeMillis() < fin && pantallas.isNotEmpty())
    }

    private fun abrirLoPedido() {
        val pedidas = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
        for (intent in pedidas) {
            val clase = intent.component?.className
            if (clase != null && intent.component?.packageName == app.packageName) {
                top?.let { pantallas.last().pause() }
                @Suppress("UNCHECKED_CAST")
                pantallas += Robolectric.buildActivity(Class.forName(clase) as Class<Activity>, intent).setup()
            } else {
                val quien = top ?: continue
                mostrar() // the app's last screen before Android's covers it
                sistema = intent to quien
                pantallas.last().pause()
            }
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val nombre = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val control = servicios.getOrPut(nombre) {
                Robolectric.buildService(Class.forName(nombre) as Class<Service>, intent).create()
            }
            control.withIntent(intent).startCommand(0, 1)
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { intent ->
            servicios.remove(intent.component!!.className)?.destroy()
        }
        servicios.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    private fun cerrarLoAcabado() {
        val acabadas = pantallas.filter { it.get().isFinishing }
        if (acabadas.isEmpty()) return
        for (c in acabadas) c.pause().stop().destroy()
        pantallas.removeAll(acabadas)
        if (sistema == null) pantallas.lastOrNull()?.resume()
    }

    /** Prints the top screen whenever what it shows changes. */
    private fun mostrar() {
        ShadowToast.getTextOfLatestToast()?.let { if (it != ultimoAviso) println("(aviso) $it") }
        ultimoAviso = ShadowToast.getTextOfLatestToast()
        val avisos = avisos().map { n ->
            "(notificación) ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" }
        }.toSet()
        (avisos - notificaciones).forEach(::println)
        (notificaciones - avisos).forEach { println("(quitada) $it") }
        notificaciones = avisos
        gestos?.let { g -> shadowOf(g).gesturesDispatched.drop(gestosVistos).forEach { println("(gesto) " + gesto(it.description())); gestosVistos++ } }
        val texto = sistema?.let { (i, _) -> pantallaDeAndroid(i) } ?: dialogo()?.let { "--- diálogo ---\n" + lineas(it) }
            ?: top?.let { "--- ${it.javaClass.simpleName} ---\n" + lineas(it.window.decorView) } ?: return
        if (texto != ultimo) println(texto)
        ultimo = texto
    }

    private fun pantallaDeAndroid(i: Intent): String =
        if (esPermisoDeCaptura(i)) "--- Android: compartir la pantalla ---\n¿Empezar a grabar o emitir con RFM Remoto?\n[Cancelar] [Empezar ahora]"
        else "--- Android: ${i.action ?: i.component?.flattenToShortString()} ${i.dataString.orEmpty()} ---\n" +
            if (i.action in permitir) "(pulsar Permitir para activarlo, atras para volver)" else "(atras para volver)"

    private fun esPermisoDeCaptura(i: Intent) = i.component?.className?.contains("MediaProjectionPermission") == true

    private fun dialogo(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun lineas(raiz: View): String = buildList { recorrer(raiz) { add(rotulo(it)) } }.filterNotNull().joinToString("\n")

    private fun rotulo(v: View): String? = when {
        v is EditText -> "{${v.text.ifEmpty { v.hint ?: "" }}}"
        v is Button -> "[${v.text}]"
        v is ImageButton -> "[${v.contentDescription}]"
        v is TextView && v.text.isNotEmpty() -> v.text.toString()
        else -> null
    }

    private fun pulsar(texto: String) {
        sistema?.let { (intent, quien) ->
            if (esPermisoDeCaptura(intent) && (texto == "Empezar ahora" || texto == "Cancelar")) {
                volverDeAndroid()
                if (texto == "Empezar ahora") shadowOf(quien).receiveResult(intent, Activity.RESULT_OK, ProyeccionConcedida.concedida())
                else shadowOf(quien).receiveResult(intent, Activity.RESULT_CANCELED, null)
            } else if (texto == "Permitir" && intent.action in permitir) {
                permitir.getValue(intent.action!!)()
                println("(activado)")
            } else println("(en una pantalla de Android: atras para volver)")
            return
        }
        // A notification, or one of its buttons, is tapped by its title, as in the notification shade.
        avisos().firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == texto }
            ?.let { it.contentIntent?.send(); return }
        avisos().flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == texto }
            ?.let { it.actionIntent.send(); return }
        // The view may take a moment to show (a start, a screen that opens).
        val hasta = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < hasta) {
            val raiz = dialogo() ?: top?.window?.decorView ?: return
            var vista: View? = null
            recorrer(raiz) { v ->
                if (vista == null && ((v as? TextView)?.text?.toString() == texto || v.contentDescription?.toString() == texto)) vista = v
            }
            vista?.let {
                it.performClick()
                return
            }
            girar(100)
        }
        println("(no hay nada que diga «$texto»)")
    }

    private fun escribir(texto: String) {
        var campo: EditText? = null
        top?.let { recorrer(it.window.decorView) { v -> if (campo == null && v is EditText) campo = v } }
        campo?.setText(texto) ?: println("(no hay campo de texto)")
    }

    private fun atras() {
        if (sistema != null) return volverDeAndroid()
        dialogo()?.let { ShadowDialog.getLatestDialog().dismiss(); return }
        @Suppress("DEPRECATION")
        top?.onBackPressed()
    }

    private fun avisos() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The gesture as the screen shows it: a tap's point, or a drag's ends and time. */
    private fun gesto(g: GestureDescription): String {
        val trazo = g.getStroke(0)
        val caja = RectF().also { trazo.path.computeBounds(it, true) }
        if (caja.width() == 0f && caja.height() == 0f) return "toque en ${caja.left.toInt()},${caja.top.toInt()}"
        val p = trazo.path.approximate(1f)
        return "arrastre de ${p[1].toInt()},${p[2].toInt()} a ${p[p.size - 2].toInt()},${p.last().toInt()} en ${trazo.duration} ms"
    }

    /** The user turns the app's service on in Accessibility: Android binds and connects it. */
    private fun activarGestos() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, GestosService::class.java).flattenToString())
        if (gestos == null) gestos = Robolectric.setupService(GestosService::class.java).also { callInstanceMethod<Unit>(it, "onServiceConnected") }
    }

    private fun volverDeAndroid() {
        sistema = null
        pantallas.lastOrNull()?.resume()
        mostrar()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Arranque::class.java)
            r.failures.forEach { println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
