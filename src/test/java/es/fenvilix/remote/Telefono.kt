package es.fenvilix.remote

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

/**
 * What the tests share: the stand-in core's desk (RFM_TECNICO, set by the pom) and the app's
 * start as a phone runs it. Each test class runs in its own JVM, as one app process.
 */
object Telefono {

    val escritorio by lazy { File(System.getenv("RFM_TECNICO")) }

    /** Empties the desk: each process starts with a technician who has said nothing. */
    fun escritorioNuevo() {
        escritorio.deleteRecursively()
        escritorio.mkdirs()
    }

    /** The technician appends a line to entrada. */
    fun enviar(json: String) = File(escritorio, "entrada").appendText(json + "\n")

    /** Lines the phone has sent to salida. */
    fun salida(): List<String> = File(escritorio, "salida").takeIf { it.exists() }?.readLines().orEmpty()

    /** Turns the main looper in real time until [cond] holds, or fails after [ms]. */
    fun esperar(ms: Long = 8000, que: String = "", cond: () -> Boolean) {
        val hasta = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > hasta) fail("no llegó: $que")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Opens MainActivity as the launcher does. */
    fun abrirApp(): ActivityController<MainActivity> {
        // Every phone has its shared storage; Robolectric's device starts without one.
        ShadowEnvironment.addExternalDir("almacenamiento")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Opens the app and waits until the core reports it is available. */
    fun arrancar(): ActivityController<MainActivity> {
        val main = abrirApp()
        esperar(que = "Disponible para soporte") { Motor.rfmId.isNotEmpty() && Motor.estado == "Disponible para soporte" }
        return main
    }

    /** Opens the next activity that the app started, as Android would. */
    fun abrirLaSiguiente(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no se abrió nada")
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** The visible texts of a screen, buttons and descriptions included. */
    fun textos(pantalla: Activity): List<String> = buildList { recorrer(pantalla.window.decorView) { v ->
        (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { add(it.toString()) }
        v.contentDescription?.let { add(it.toString()) }
    } }

    /** Taps the view whose text or description is [texto]. */
    fun pulsar(pantalla: Activity, texto: String) {
        var vista: View? = null
        recorrer(pantalla.window.decorView) { v ->
            if (vista == null && ((v as? TextView)?.text?.toString() == texto || v.contentDescription?.toString() == texto)) vista = v
        }
        (vista ?: error("no hay «$texto» en ${textos(pantalla)}")).performClick()
    }

    /** Calls [f] on each shown view of the tree, parents first. */
    fun recorrer(v: View, f: (View) -> Unit) {
        if (!v.isShown) return
        f(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) recorrer(v.getChildAt(i), f)
    }
}
