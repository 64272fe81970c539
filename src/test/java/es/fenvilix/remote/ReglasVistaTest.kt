/*
 * Plain JVM tests of the texts the screens show: the connection question, its countdown, and how a
 * status message becomes a tone, a title and a detail.
 */
package es.fenvilix.remote

import es.fenvilix.remote.VistaEstado.Tono
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasVistaTest {

    @Test
    fun laPreguntaLimpiaElNombreYDiceLoQuePodraHacer() {
        // Control characters are dropped, runs of spaces shrink to one, and the name is trimmed at
        // both ends.
        assertEquals("Ana López quiere conectarse contigo", VistaPregunta.de(" Ana\u0007   López ", listOf("VER")).quien)
        // «Ver tu pantalla» comes first in each case. The rest follow a fixed order, not the order
        // asked: CONTROL's line comes before PORTAPAPELES'.
        assertEquals(
            listOf("Ver tu pantalla", "Manejar el ratón y el teclado", "Usar el portapapeles"),
            VistaPregunta.de("Ana", listOf("PORTAPAPELES", "CONTROL")).acciones,
        )
        assertEquals(listOf("Ver tu pantalla", "Pasar archivos"), VistaPregunta.de("Ana", listOf("ARCHIVOS")).acciones)
    }

    @Test
    fun elPlazoSeCuentaEnMinutosDesdeElMinuto() {
        // From 60 s up, the time is shown as m:ss with min.; below that, just the seconds. So 90
        // gives 1:30 and 59 gives 59.
        assertEquals("Si no contestas, se rechaza en 1:30 min.", VistaPregunta.plazo(90))
        assertEquals("Si no contestas, se rechaza en 1:00 min.", VistaPregunta.plazo(60))
        assertEquals("Si no contestas, se rechaza en 59", VistaPregunta.plazo(59))
        assertTrue(VistaPregunta.apurado(10))
        assertFalse(VistaPregunta.apurado(11))
    }

    @Test
    fun cadaEstadoTieneSuTonoYSuTitulo() {
        val estados = listOf("Disponible para soporte", "Sesión de soporte en curso", "Sin conexión con soporte", "Conectando con soporte…")
        assertEquals(
            listOf(Tono.LISTO, Tono.SESION, Tono.AVISO, Tono.NEUTRO).zip(estados),
            estados.map { VistaEstado.de(" $it ").let { v -> v.tono to v.titulo } },
        )
    }

    @Test
    fun unFalloSeReduceATituloYDetalleYSiSeReintentaEsUnAviso() {
        assertEquals(
            VistaEstado(Tono.AVISO, "No se puede conectar con soporte", "Se volverá a intentar solo."),
            VistaEstado.de("No se puede conectar con el servicio de soporte\nSe volverá a intentar solo."),
        )
        // In the detail, spaces, line breaks and tabs shrink to single spaces. A title loses its
        // trailing period (Sin red.), and an unknown one-line message keeps its text as the detail
        // under a fixed error title.
        assertEquals(
            VistaEstado(Tono.ERROR, "Respuesta de soporte no fiable", "El certificado no coincide."),
            VistaEstado.de("La respuesta del servicio de soporte no es de fiar:\n El  certificado\n\tno coincide.\n"),
        )
        assertEquals(VistaEstado(Tono.AVISO, "Sin red", "El móvil se conectará solo."), VistaEstado.de("Sin red.\nEl móvil se conectará solo."))
        assertEquals(VistaEstado(Tono.ERROR, "No puede ponerse en marcha", "Algo falló"), VistaEstado.de("Algo falló"))
    }
}
