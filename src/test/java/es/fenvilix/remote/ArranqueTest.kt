package es.fenvilix.remote

import es.fenvilix.remote.Telefono.arrancar
import es.fenvilix.remote.Telefono.escritorioNuevo
import es.fenvilix.remote.Telefono.textos
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {

    @Test
    fun elArranqueMuestraElIdAgrupadoYElEstado() {
        escritorioNuevo()
        val main = arrancar().get()
        val t = textos(main)
        assertTrue(t.toString(), t.any { Regex("\\d{3} \\d{3} \\d{3}").matches(it) })
        assertTrue(t.toString(), "Disponible para soporte" in t)
    }
}
