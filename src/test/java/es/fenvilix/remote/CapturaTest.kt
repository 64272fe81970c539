package es.fenvilix.remote

import android.app.Activity
import android.app.NotificationManager
import es.fenvilix.remote.Telefono.abrirLaSiguiente
import es.fenvilix.remote.Telefono.enviar
import es.fenvilix.remote.Telefono.esperar
import es.fenvilix.remote.Telefono.pulsar
import es.fenvilix.remote.Telefono.salida
import es.fenvilix.remote.Telefono.textos
import es.fenvilix.remote.stubs.ProyeccionConcedida
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class CapturaTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** The technician asks to connect; the consent screen opens as Android opens it. */
    private fun preguntar(segundos: Int = 60): Activity {
        while (shadowOf(app).nextStartedActivity != null) continue
        enviar("""{"tipo":"PREGUNTA","texto":"Soporte","tecnico":"Ana López","permisos":["VER"],"segundos":$segundos}""")
        esperar(que = "la pregunta") { shadowOf(app).peekNextStartedActivity() != null }
        return abrirLaSiguiente()
    }

    /** Aceptar, then the capture prompt answers; with the grant, Android starts the service. */
    private fun aceptar(c: Activity, concede: Boolean) = with(shadowOf(c)) {
        pulsar(c, "Aceptar")
        receiveResult(nextStartedActivityForResult.intent, if (concede) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            if (concede) ProyeccionConcedida.concedida() else null)
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(CapturaService::class.java, it).create().startCommand(0, 1) }
    }

    private fun respuestas() = salida().filter { it.startsWith("respuesta") }
    private fun despierto() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
    private fun pantalla(ancho: Int, alto: Int) = shadowOf(ShadowDisplay.getDefaultDisplay()).run { setRealWidth(ancho); setRealHeight(alto) }

    /** One test: Motor keeps the app it started with for the whole process, as on a phone. */
    @Test
    fun consentimientoYSesionDeCaptura() {
        Telefono.escritorioNuevo()
        val main = Telefono.arrancar().get()
        pantalla(1440, 2560)
        val c = preguntar()
        assertTrue(textos(c).toString(), "Ana López quiere conectarse contigo" in textos(c))
        val s = aceptar(c, true)!!
        assertTrue(c.isFinishing && Motor.sesionActiva && despierto())
        assertEquals(listOf("respuesta si"), respuestas())
        assertTrue(salida().toString(), "pantalla 720x1280" in salida())
        val aviso = shadowOf(s.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notificacion_titulo), aviso.extras.getString("android.title"))
        assertEquals(app.getString(R.string.notificacion_sesion), aviso.extras.getString("android.text"))
        assertEquals(R.drawable.ic_notificacion, aviso.smallIcon.resId)
        assertEquals(app.getString(R.string.terminar_sesion), aviso.actions.single().title)
        assertEquals(app.getString(R.string.canal_nombre),
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(aviso.channelId).name)
        esperar(que = "sesión en curso") { "Sesión de soporte en curso" in textos(main) }

        // The screen turns: the capture follows it.
        pantalla(2560, 1440)
        esperar(que = "la pantalla girada") { salida().filter { it.startsWith("pantalla") } == listOf("pantalla 720x1280", "pantalla 1280x720") }

        enviar("""{"tipo":"ESTADO","texto":"Disponible para soporte"}""")
        esperar(que = "fin de la sesión") { !Motor.sesionActiva }
        assertFalse(despierto())
        assertEquals(CapturaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        s.destroy()
        assertTrue(shadowOf(s.get()).isForegroundStopped)

        pulsar(preguntar(), "Rechazar")
        assertNull(aceptar(preguntar(), false))
        assertEquals(listOf("respuesta si", "respuesta no", "respuesta no"), respuestas())
        assertFalse(Motor.sesionActiva)

        val plazo = preguntar(1)
        esperar(que = "el plazo") { plazo.isFinishing }
        val cerrada = preguntar()
        enviar("""{"tipo":"CERRAR_PREGUNTA"}""")
        esperar(que = "CERRAR_PREGUNTA") { cerrada.isFinishing }
        assertEquals(3, respuestas().size)

        val s2 = aceptar(preguntar(), true)!!
        assertTrue(Motor.sesionActiva && despierto())
        shadowOf(s2.get()).lastForegroundNotification.actions.single().actionIntent.send()
        s2.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(s2.get()).isStoppedBySelf)
        assertFalse(Motor.sesionActiva || despierto())
    }

    @Test
    fun tamanoDeCapturaParYSusCambios() {
        assertEquals(1280 to 720, TamanoPantalla.captura(2560, 1440))
        assertEquals(720 to 1000, TamanoPantalla.captura(721, 1001))
        assertEquals(2 to 2, TamanoPantalla.captura(1, 1))
        assertNull(TamanoPantalla.cambio(1280 to 720, 2560, 1440))
        assertEquals(720 to 1280, TamanoPantalla.cambio(1280 to 720, 1440, 2560))
        assertNull(TamanoPantalla.cambio(1280 to 720, 0, 2560))
    }

    @Test
    fun laCompuertaEsperaALaLecturaYLuegoLasRechaza() {
        val compuerta = CompuertaLector()
        val leyendo = CountDownLatch(1)
        val sigue = CountDownLatch(1)
        val lector = thread { compuerta.usar { leyendo.countDown(); sigue.await() } }
        leyendo.await()
        var cerrado = false
        val cierre = thread { compuerta.cerrar { cerrado = true } }
        esperar(que = "el cierre espera") { cierre.state == Thread.State.WAITING }
        assertFalse(cerrado)
        sigue.countDown()
        lector.join(); cierre.join()
        assertTrue(cerrado)
        assertNull(compuerta.usar { fail() })
    }
}
