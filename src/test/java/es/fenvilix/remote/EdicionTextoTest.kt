package es.fenvilix.remote

import es.fenvilix.remote.EdicionTexto.Movimiento.ABAJO
import es.fenvilix.remote.EdicionTexto.Movimiento.ARRIBA
import es.fenvilix.remote.EdicionTexto.Movimiento.DERECHA
import es.fenvilix.remote.EdicionTexto.Movimiento.FIN_LINEA
import es.fenvilix.remote.EdicionTexto.Movimiento.IZQUIERDA
import es.fenvilix.remote.EdicionTexto.Movimiento.PRINCIPIO_LINEA
import es.fenvilix.remote.EdicionTexto.Resultado
import es.fenvilix.remote.EdicionTexto.insertar
import es.fenvilix.remote.EdicionTexto.mover
import es.fenvilix.remote.EdicionTexto.retroceso
import org.junit.Assert.assertEquals
import org.junit.Test

class EdicionTextoTest {

    @Test
    fun losParesSustitutosSeBorranYSeSaltanEnteros() {
        val t = "a😀b" // the emoji takes offsets 1 and 2
        assertEquals(Resultado("ab", 1), retroceso(t, 3, 3))
        assertEquals(1, mover(t, 3, 3, IZQUIERDA))
        assertEquals(3, mover(t, 1, 1, DERECHA))
        assertEquals(Resultado("a😀", 3), insertar("a", 1, 1, "😀"))
        assertEquals(Resultado(t, 0), retroceso(t, 0, 0))
    }

    @Test
    fun seleccionesInvertidasYFueraDeRango() {
        assertEquals(Resultado("aXYd", 3), insertar("abcd", 3, 1, "XY"))
        assertEquals(Resultado("ad", 1), retroceso("abcd", 3, 1))
        assertEquals(Resultado("abX", 3), insertar("abcd", 2, 99, "X"))
        assertEquals(Resultado("abcdX", 5), insertar("abcd", -1, 2, "X"))
        assertEquals(1, mover("abcd", 3, 1, IZQUIERDA))
        assertEquals(3, mover("abcd", 3, 1, DERECHA))
        assertEquals(4, mover("abcd", 9, 9, DERECHA))
    }

    @Test
    fun arribaYAbajoQuedanEnLineasMasCortas() {
        val t = "wxyz\nab\nwxyz" // lines start at 0, 5 and 8; length 12
        assertEquals(7, mover(t, 3, 3, ABAJO))
        assertEquals(7, mover(t, 12, 12, ARRIBA))
        assertEquals(9, mover(t, 6, 6, ABAJO))
        assertEquals(1, mover(t, 6, 6, ARRIBA))
        assertEquals(0, mover(t, 2, 2, ARRIBA))
        assertEquals(12, mover(t, 9, 9, ABAJO))
        assertEquals(5, mover(t, 6, 6, PRINCIPIO_LINEA))
        assertEquals(7, mover(t, 6, 6, FIN_LINEA))
    }
}
