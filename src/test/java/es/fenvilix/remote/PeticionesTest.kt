/*
 * Robolectric tests of how the app answers the technician's requests. These arrive as JSON lines
 * appended to the desk's entrada file and are answered with lines in salida: the battery request
 * card, the all-files access screen, the downloads folder and the clipboard. EnElTelefono gives
 * these and other test classes helpers to take started activities, to set app ops and battery
 * optimization through Robolectric shadows, and to read only the salida lines written after a
 * point. Each test here empties the desk and starts the app, waiting until it is available, before
 * it sends requests.
 */
package es.fenvilix.remote

import android.app.AppOpsManager
import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import es.fenvilix.remote.Telefono.arrancar
import es.fenvilix.remote.Telefono.enviar
import es.fenvilix.remote.Telefono.escritorioNuevo
import es.fenvilix.remote.Telefono.esperar
import es.fenvilix.remote.Telefono.pulsar
import es.fenvilix.remote.Telefono.salida
import es.fenvilix.remote.Telefono.textos
import java.io.File
import java.nio.file.Paths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

/** What the phone tests of this file, PasosTest and ActualizacionTest share, and the start (Arranque). */
abstract class EnElTelefono {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The next activity the app started, if any. */
    fun siguiente(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Waits for a started activity with peek, which leaves it in the queue, then takes it with
     * siguiente. esperar fails the test after its 8000 ms default.
     */
    fun esperarSiguiente(que: String): Intent {
        esperar(que = que) { shadowOf(app).peekNextStartedActivity() != null }
        return siguiente()!!
    }

    /**
     * Sets app op [op] to mode [m] for this app's uid and package in Robolectric's AppOpsManager,
     * so the app reads it as Android would report it.
     */
    fun modo(op: String, m: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, app.applicationInfo.uid, app.packageName, m)

    /** All-files access, as the user sets it in Android's settings (an app op). */
    fun todosLosArchivos(m: Int) = modo("android:manage_external_storage", m)

    fun bateriaConcedida() =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    /** The lines salida gets from now on. */
    fun desdeAhora(): () -> List<String> = salida().size.let { n -> { salida().drop(n) } }
}

@RunWith(RobolectricTestRunner::class)
class PeticionesTest : EnElTelefono() {

    @Test
    fun elTecnicoPideLaBateria() {
        escritorioNuevo()
        arrancar()
        val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
        val titulo = "El técnico te pide activar «Que no se duerma»"
        // Requests go in as JSON lines. This one yields both a notification and the start of the
        // card activity, which esperarSiguiente then takes.
        enviar("""{"tipo":"PEDIR_PERMISO","permiso":"BATERIA"}""")
        val tarjeta = esperarSiguiente("la tarjeta")
        assertEquals(titulo, avisos.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        val c = Robolectric.buildActivity(PedirPermisoActivity::class.java, tarjeta).setup()
        assertTrue(titulo in textos(c.get()))
        // Opening the card removes the notification.
        assertTrue(avisos.allNotifications.isEmpty())
        pulsar(c.get(), "Permitir que siga activo")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, siguiente()?.action)
        c.pause()
        bateriaConcedida()
        c.resume()
        // The grant came while the card was paused, so the card closes itself on resume.
        assertTrue(c.get().isFinishing)

        // Granted already, or unknown: nothing shows. PERMISOS_MOVIL republishes what is missing.
        val nuevas = desdeAhora()
        // BATERIA is granted by now and NADA names no permission, so neither request opens a
        // screen or posts a notification.
        for (p in listOf("BATERIA", "NADA")) enviar("""{"tipo":"PEDIR_PERMISO","permiso":"$p"}""")
        enviar("""{"tipo":"PERMISOS_MOVIL"}""")
        esperar(que = "faltan") { nuevas().any { it.startsWith("faltan") } }
        // last() takes the newest faltan line. The missing permissions are listed in the order of
        // the setup steps.
        assertEquals("faltan ACCESIBILIDAD,AVISOS", nuevas().last())
        assertNull(siguiente())
        assertTrue(avisos.allNotifications.isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class PeticionArchivosTest : EnElTelefono() {

    @Test
    fun elAccesoSePideUnaVezYSeDaAlConcederlo() {
        todosLosArchivos(AppOpsManager.MODE_ERRORED)
        escritorioNuevo()
        arrancar()
        val nuevas = desdeAhora()
        val pedir = """{"tipo":"ACCESO_ARCHIVOS"}"""
        enviar(pedir)
        val pantalla = esperarSiguiente("AccesoArchivosActivity")
        assertEquals(AccesoArchivosActivity::class.java.name, pantalla.component!!.className)
        enviar(pedir)
        // Both requests are answered «archivos no», yet only the first opened the screen: a second
        // request this soon does not ask again.
        esperar(que = "dos «archivos no»") { nuevas() == listOf("archivos no", "archivos no") }
        assertNull(siguiente())

        val c = Robolectric.buildActivity(AccesoArchivosActivity::class.java, pantalla).setup()
        pulsar(c.get(), "Dar acceso a los archivos")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, siguiente()?.action)
        c.pause()
        todosLosArchivos(AppOpsManager.MODE_ALLOWED)
        c.resume()
        assertTrue(c.get().isFinishing)
        enviar(pedir)
        // Two «archivos si» lines are awaited, although only this request follows the grant.
        esperar(que = "dos «archivos si»") { nuevas().count { it == "archivos si" } == 2 }
        assertNull(siguiente())
    }
}

@RunWith(RobolectricTestRunner::class)
class PeticionDescargasTest : EnElTelefono() {

    @Test
    fun descargasAbreLaCarpetaQueNombraElNucleo() {
        escritorioNuevo()
        val main = arrancar().get()
        // Robolectric's storage is not the primary one: the system's downloads view.
        pulsar(main, "Descargas")
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, siguiente()?.action)
        // With checkActivities on, Robolectric throws when no activity resolves an intent. The
        // second tap therefore cannot open the downloads view, and the app explains in a dialog
        // where the files are.
        shadowOf(app).checkActivities(true)
        pulsar(main, "Descargas")
        val aviso = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(aviso, aviso.endsWith("están en «Descargas/RFM Remote»"))
        shadowOf(app).checkActivities(false)

        // On the primary storage: its documents URI. The app makes the folder: undo that here.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("/storage/emulated/0"))
        // The sequence runs from the folder up to the root and keeps only missing directories. The
        // finally block then deletes just what the app made, children before parents, because
        // File.delete fails on a directory that is not empty.
        val hechas = generateSequence(File("/storage/emulated/0/Download/RFM Remote")) { it.parentFile }.filterNot(File::exists).toList()
        try {
            enviar("""{"tipo":"ABRIR_DESCARGAS"}""")
            val carpeta = esperarSiguiente("la carpeta")
            assertEquals(DocumentsContract.Document.MIME_TYPE_DIR, carpeta.type)
            // The document ID primary:Download… appears with its colon encoded as %3A.
            assertTrue(carpeta.dataString, carpeta.dataString!!.startsWith("content://com.android.externalstorage.documents/document/primary%3ADownload"))
        } finally {
            hechas.forEach(File::delete)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PeticionPortapapelesTest : EnElTelefono() {

    @Test
    fun elPortapapelesVaYViene() {
        escritorioNuevo()
        arrancar()
        val portapapeles = app.getSystemService(ClipboardManager::class.java)!!
        // A portapapeles with text sets the phone's clipboard. With null, it asks for the phone's
        // text, which comes back as a «portapapeles …» line in salida.
        enviar("""{"portapapeles":"del técnico"}""")
        esperar(que = "el texto en el móvil") { portapapeles.primaryClip?.getItemAt(0)?.text?.toString() == "del técnico" }
        portapapeles.setPrimaryClip(ClipData.newPlainText("x", "del móvil"))
        enviar("""{"portapapeles":null}""")
        esperar(que = "el texto en salida") { "portapapeles del móvil" in salida() }
    }
}
