package es.fenvilix.remote

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import es.fenvilix.remote.Telefono.abrirApp
import es.fenvilix.remote.Telefono.arrancar
import es.fenvilix.remote.Telefono.enviar
import es.fenvilix.remote.Telefono.escritorio
import es.fenvilix.remote.Telefono.escritorioNuevo
import es.fenvilix.remote.Telefono.esperar
import es.fenvilix.remote.Telefono.pulsar
import es.fenvilix.remote.Telefono.salida
import es.fenvilix.remote.Telefono.textos
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** The view showing [texto] (or described so). */
private fun vista(a: Activity, texto: String): View = ArrayList<View>().also {
    a.window.decorView.findViewsWithText(it, texto, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
}.first()

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Before
    fun desdeCero() = motorParado()

    @Test
    fun elArranqueMuestraElIdAgrupadoYElEstado() {
        val main = arrancar().get()
        val t = textos(main)
        assertTrue(t.toString(), t.any { Regex("\\d{3} \\d{3} \\d{3}").matches(it) })
        assertTrue(t.toString(), "Disponible para soporte" in t)
        enviar("""{"tipo":"ESTADO","texto":"Sin conexión con soporte"}""")
        esperar(que = "Sin conexión") { "Sin conexión con soporte" in textos(main) }
    }

    @Test
    fun sinServidorNoArrancaYFueraDeServicioReintentaHastaQueVuelve() {
        val app = RuntimeEnvironment.getApplication()
        // The APK's own config comes before the asset's; this one has no servidor.
        app.applicationInfo.sourceDir = ConfApkTest.apkFirmado(File(app.cacheDir, "rfm.apk"), ConfApk.ID_CONF.toInt() to "equipo=x\n").path
        var main = abrirApp().get()
        esperar(que = "no arranca") { "No puede ponerse en marcha" in textos(main) }
        assertTrue(textos(main).toString(), textos(main).any { it.startsWith("Falta la configuración del servicio") })
        assertEquals(Paleta.PELIGRO, (vista(main, "No puede ponerse en marcha") as TextView).currentTextColor)
        // The saved config comes first of all.
        File(app.filesDir, "rfm-remote.conf").writeText("servidor=tecnico\n")
        val fuera = File(escritorio, "fuera_de_servicio").apply { createNewFile() }
        main = abrirApp().get()
        esperar(que = "reintentar") { "No se puede conectar con soporte" in textos(main) }
        assertTrue("Se volverá a intentar solo." in textos(main))
        assertEquals(Paleta.AVISO, (vista(main, "No se puede conectar con soporte") as TextView).currentTextColor)
        fuera.delete()
        esperar(que = "disponible") { "Disponible para soporte" in textos(main) }
        assertEquals(9, Motor.rfmId.length)
    }

    @Test
    fun salirParaElNucleoYCierraYAlVolverElIdEsElMismo() {
        val main = arrancar().get()
        val id = Motor.rfmId
        pulsar(main, "Salir")
        esperar(que = "fin del proceso") { ShadowProcess.wasKilled(Process.myPid()) }
        assertTrue(main.isFinishing)
        assertTrue(salida().toString(), "parado" in salida())
        arrancar()
        assertEquals(id, Motor.rfmId)
    }

    @Test
    fun copiarElNumeroYCambiarElTema() {
        val c = arrancar()
        val main = c.get()
        assertTrue("Versión 1.0.0" in textos(main))
        pulsar(main, "Copiar el número")
        val copiado = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(VistaEstado.idAgrupado(Motor.rfmId), copiado)
        val boton = vista(main, "Copiar el número") as ImageButton
        assertEquals(R.drawable.ic_hecho, shadowOf(boton.drawable).createdFromResId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(R.drawable.ic_copiar, shadowOf(boton.drawable).createdFromResId)

        pulsar(main, "Tema: Claro")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Tema: Medio" in textos(c.get()))
        assertEquals(Paleta.colores(Tema.MEDIO).fondo, (c.get().window.decorView.background as ColorDrawable).color)
        Paleta.tema = Tema.CLARO // a new process starts from the default
        val otra = abrirApp()
        assertTrue("Tema: Medio" in textos(otra.get()))
        pulsar(otra.get(), "Tema: Medio")
        shadowOf(Looper.getMainLooper()).idle()
        pulsar(otra.get(), "Tema: Oscuro")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Tema: Claro" in textos(otra.get()))
    }

    companion object {
        /**
         * Motor lives as long as the process (on a phone, Salir ends it): if a test left it on,
         * "Salir" and wait for its events thread to end, so each test starts it in its own app.
         */
        fun motorParado() {
            if (Motor.encendido) {
                pulsar(abrirApp().get(), "Salir")
                // The process is killed 300 ms after the screen closes: wait, so that it doesn't
                // land in the next test.
                esperar(que = "fin del proceso") { ShadowProcess.wasKilled(Process.myPid()) }
            }
            esperar(que = "parado") { Motor.rfmId.isEmpty() && Thread.getAllStackTraces().keys.none { it.name == "rfm-eventos" } }
            ShadowProcess.clearKilledProcesses()
            escritorioNuevo()
        }
    }
}
