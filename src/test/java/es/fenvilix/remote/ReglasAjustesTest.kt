/*
 * Plain JVM tests of pure rules: matching the app's service in Android's enabled-accessibility
 * list, picking the battery request's package, spacing out the files request, turning setup state
 * into pending steps and a CSV, and mapping download paths to document IDs and URIs.
 */
package es.fenvilix.remote

import es.fenvilix.remote.AccesoArchivos.Accion.DARLO
import es.fenvilix.remote.AccesoArchivos.Accion.FALTA
import es.fenvilix.remote.AccesoArchivos.Accion.PEDIRLO
import es.fenvilix.remote.Accesibilidad.habilitadoEnAjustes
import es.fenvilix.remote.Descargas.documento
import es.fenvilix.remote.Descargas.documentos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the setup steps, the technician's requests and Descargas (no Android needed). */
class ReglasAjustesTest {

    @Test
    fun elServicioSeReconoceEnLaListaDeAccesibilidad() {
        val p = "es.fenvilix.remote"
        val c = "$p.GestosService"
        // A class starting with a dot is relative to the package, and entries are colon-separated.
        // The same class under another package, another class, or a null setting do not match.
        assertTrue(habilitadoEnAjustes("$p/.GestosService", p, c))
        assertTrue(habilitadoEnAjustes("com.otra/.X:$p/$c", p, c))
        assertFalse(habilitadoEnAjustes("com.otra/$c", p, c))
        assertFalse(habilitadoEnAjustes("$p/.Otro", p, c))
        assertFalse(habilitadoEnAjustes(null, p, c))
    }

    @Test
    fun laPeticionDeBateriaVaAlPaqueteElegido() {
        // A sole candidate is taken whatever it is. Among several, com.android.settings wins over
        // com.miui.powerkeeper, which wins over anything else. With neither present, the answer is
        // null.
        assertEquals("com.x", AjusteBateria.elegir(listOf("com.x")))
        assertEquals("com.android.settings", AjusteBateria.elegir(listOf("com.miui.powerkeeper", "com.x", "com.android.settings")))
        assertEquals("com.miui.powerkeeper", AjusteBateria.elegir(listOf("com.x", "com.miui.powerkeeper")))
        assertNull(AjusteBateria.elegir(listOf("com.x", "com.y")))
        assertNull(AjusteBateria.elegir(emptyList()))
    }

    @Test
    fun elAccesoALosArchivosSePideComoMuchoCadaRepetirMs() {
        val t = 1_000_000L
        val r = AccesoArchivos.REPETIR_MS
        assertEquals(DARLO, AccesoArchivos.decidir(true, t, t, true))
        assertEquals(PEDIRLO, AccesoArchivos.decidir(false, 0, t, false))
        // With t = 1,000,000, a request at t − r + 1 was only r − 1 ms ago, too soon, while at
        // exactly t − r the app may ask again. With the last argument true, it does not ask even
        // after t ms.
        assertEquals(FALTA, AccesoArchivos.decidir(false, t - r + 1, t, false))
        assertEquals(PEDIRLO, AccesoArchivos.decidir(false, t - r, t, false))
        assertEquals(FALTA, AccesoArchivos.decidir(false, 0, t, true))
    }

    @Test
    fun losPermisosQueFaltanSonLosPasosPendientes() {
        val todo = Pasos.calcular(Accesibilidad.Estado.INACTIVA, false, true, false, false)
        assertEquals(4, Pasos.pendientes(todo))
        // The CSV lists pending steps in step order and is empty when none are left. vista gives
        // null for a step already done.
        assertEquals("ACCESIBILIDAD,BATERIA,AVISOS,ARCHIVOS", Permisos.csv(todo))
        val v = Permisos.vista(Pasos.Id.ARCHIVOS, todo)!!
        assertEquals(listOf("El técnico te pide activar «Archivos»", "Dar acceso a los archivos"), listOf(v.titulo, v.boton))
        val hecho = Pasos.calcular(Accesibilidad.Estado.ACTIVA, true, false, false, true)
        assertEquals(0, Pasos.pendientes(hecho))
        assertEquals("", Permisos.csv(hecho))
        assertNull(Permisos.vista(Pasos.Id.BATERIA, hecho))
        assertNull(Permisos.vista(Pasos.Id.AVISOS, hecho))
    }

    @Test
    fun laCarpetaDeDescargasComoDocumento() {
        val r = "/storage/emulated/0/Download/RFM Remote"
        assertEquals("primary:Download/RFM Remote", documento("$r/"))
        assertEquals("primary:Download", documento("/sdcard/Download"))
        // A path must sit below a folder of primary storage: /storage/emulated/01 is not
        // /storage/emulated/0, and the storage root itself gets no ID.
        for (fuera in listOf("/sdcard", "/storage/emulated/01/x", "/data/x")) assertNull(fuera, documento(fuera))
        assertEquals(listOf("primary:Download/RFM Remote", "primary:Download"), documentos(r, true))
        assertEquals(listOf("primary:Download"), documentos(r, false))
        // The ID is percent-encoded as UTF-8: colon becomes %3A, slash %2F, space %20 and ñ
        // %C3%B1.
        assertEquals(
            "content://com.android.externalstorage.documents/document/primary%3ADownload%2FRFM%20Remote%C3%B1",
            Descargas.uri("primary:Download/RFM Remoteñ"),
        )
        assertEquals("Descargas/RFM Remote", Descargas.nombre("$r/"))
    }
}
