package es.fenvilix.remote

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import es.fenvilix.remote.Telefono.abrirLaSiguiente
import es.fenvilix.remote.Telefono.arrancar
import es.fenvilix.remote.Telefono.escritorio
import es.fenvilix.remote.Telefono.escritorioNuevo
import es.fenvilix.remote.Telefono.esperar
import es.fenvilix.remote.Telefono.pulsar
import es.fenvilix.remote.Telefono.textos
import es.fenvilix.remote.VistaActualizacion.Companion.megas
import es.fenvilix.remote.VistaActualizacion.Companion.porcentaje
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The technician's server offers 2.0.0.apk; Motor looks for it once, when the core starts. */
private fun ofrecida(contenido: ByteArray): File {
    escritorioNuevo()
    val apk = File(escritorio, "actualizacion/2.0.0.apk").apply { parentFile!!.mkdirs(); writeBytes(contenido) }
    arrancar()
    esperar(que = "la oferta") { Actualizador.fase != null }
    return apk
}

private fun zipDe(bytes: Int) = ByteArray(bytes).also { it[0] = 'P'.code.toByte(); it[1] = 'K'.code.toByte() }

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest : EnElTelefono() {

    @Test
    fun conPermisoSeDescargaYElInstaladorRecibeLaApk() {
        val apk = ofrecida(zipDe(3 shl 20))
        val c = Robolectric.buildActivity(ActualizacionActivity::class.java, siguiente()).setup()
        val p = c.get()
        assertTrue(textos(p).containsAll(listOf("Hay una versión nueva de RFM Remoto", "Ahora no")))
        pulsar(p, "Permitir y actualizar")
        val ajuste = siguiente()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.action)
        assertEquals("package:es.fenvilix.remote", ajuste.dataString)

        c.pause()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        c.resume()
        assertTrue(textos(p).contains("Descargando la versión 2.0.0"))
        val pintar = Actualizador.oyente!!
        val detalles = mutableListOf<String>()
        Actualizador.oyente = { pintar(); detalles += textos(p).filter { " MB de " in it } }
        esperar(que = "la instalación") { Actualizador.fase == VistaActualizacion.Fase.INSTALANDO }
        assertTrue(detalles.toString(), detalles.any { Regex("(0,[1-9]|[12],\\d) MB de 3,0 MB").matches(it) })
        assertTrue(textos(p).contains("Todo listo para instalar la versión 2.0.0"))

        val instalador = siguiente()!!
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("es.fenvilix.remote.apk", instalador.data!!.authority)
        // Streams stay open: on JDK 17 Robolectric can't close a ParcelFileDescriptor.
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(instalador.data!!)!!.readBytes())
    }

    @Test
    fun reglasDelProgresoYDelProveedor() {
        assertEquals(25, porcentaje(512, 2048))
        assertEquals(100, porcentaje(3000, 2048))
        assertEquals(0, porcentaje(5, 0))
        assertEquals("1,5 MB", megas(3L shl 19))
        assertEquals("0,0 MB", megas(-1))

        val cache = app.cacheDir
        for (f in listOf("a.apk", "b.txt", "sub/c.apk", "../x.apk")) File(cache, f).apply { parentFile!!.mkdirs(); writeText("PK") }
        fun sirve(nombre: String) = try {
            app.contentResolver.openInputStream(Uri.parse("content://es.fenvilix.remote.apk").buildUpon().appendPath(nombre).build()) != null
        } catch (_: FileNotFoundException) {
            false
        }
        assertTrue(sirve("a.apk"))
        for (f in listOf("b.txt", "sub/c.apk", "../x.apk", "falta.apk")) assertTrue(f, !sirve(f))
    }
}

@RunWith(RobolectricTestRunner::class)
class ActualizacionRechazadaTest : EnElTelefono() {

    @Test
    fun ahoraNoGuardaLaVersionYNoSeVuelveAOfrecer() {
        ofrecida(zipDe(100))
        val p = abrirLaSiguiente()
        pulsar(p, "Ahora no")
        assertTrue(p.isFinishing)
        // The next start offers the same version again: nothing opens.
        Actualizador.ofrecer(app, "2.0.0", 100, null)
        assertNull(Actualizador.fase)
        assertNull(siguiente())
        Actualizador.ofrecer(app, "2.0.1", 100, null)
        assertEquals(ActualizacionActivity::class.java.name, siguiente()!!.component!!.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class ActualizacionFallidaTest : EnElTelefono() {

    @Test
    fun loQueNoEsUnaApkAcabaEnError() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ofrecida("no es un zip".toByteArray())
        val p = abrirLaSiguiente()
        esperar(que = "el error") { "No se ha podido actualizar" in textos(p) }
        assertNull(siguiente())
        pulsar(p, "Cerrar")
        assertTrue(p.isFinishing)
    }
}
