/*
 * The start: runs the app as a phone would, with Robolectric as its host (it is not a test and
 * is not named like one). It builds MainActivity, keeps the main looper turning in real time,
 * opens each activity and service that the app starts, and prints the top screen's visible texts
 * and [buttons] whenever they change. It reads the phone user's actions from standard input:
 * `pulsar <texto>`, `escribir <texto>`, `atras`, `fin`. Android's own screens are printed by their
 * intent; the screen-capture prompt takes `pulsar Empezar ahora` (the grant, through the
 * stand-in in stubs/) or `pulsar Cancelar`.
 */
package es.fenvilix.remote

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Arranque {

    private val app get() = RuntimeEnvironment.getApplication()
    private val pantallas = mutableListOf<ActivityController<out Activity>>()
    private val servicios = mutableMapOf<String, ServiceController<out Service>>()
    /** Android's own screen on top (settings, installer, capture prompt), with who opened it. */
    private var sistema: Pair<Intent, Activity>? = null
    private var ultimo = ""
    private var ultimoAviso: CharSequence? = null
    private val notificaciones = mutableSetOf<String>()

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
        pantallas += Robolectric.buildActivity(MainActivity::class.java).setup()
        while (true) {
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
            if (pantallas.isEmpty()) break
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
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            val linea = "(notificación) ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            if (notificaciones.add(linea)) println(linea)
        }
        val texto = sistema?.let { (i, _) -> pantallaDeAndroid(i) } ?: dialogo()?.let { "--- diálogo ---\n" + lineas(it) }
            ?: top?.let { "--- ${it.javaClass.simpleName} ---\n" + lineas(it.window.decorView) } ?: return
        if (texto != ultimo) println(texto)
        ultimo = texto
    }

    private fun pantallaDeAndroid(i: Intent): String =
        if (esPermisoDeCaptura(i)) "--- Android: compartir la pantalla ---\n¿Empezar a grabar o emitir con RFM Remoto?\n[Cancelar] [Empezar ahora]"
        else "--- Android: ${i.action ?: i.component?.flattenToShortString()} ${i.dataString.orEmpty()} ---\n(atras para volver)"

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
            } else println("(en una pantalla de Android: atras para volver)")
            return
        }
        // A notification is tapped by its title, as in the notification shade.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == texto }
            ?.let { it.contentIntent.send(); return }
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

    private fun volverDeAndroid() {
        sistema = null
        pantallas.lastOrNull()?.resume()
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
