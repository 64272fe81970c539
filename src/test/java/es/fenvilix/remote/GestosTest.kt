package es.fenvilix.remote

import android.accessibilityservice.GestureDescription.StrokeDescription
import android.content.Intent
import android.graphics.RectF
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_SELECTION
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import es.fenvilix.remote.Telefono.enviar
import es.fenvilix.remote.Telefono.esperar
import es.fenvilix.remote.Telefono.textos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.callInstanceMethod

/** On a phone findFocus answers with the focused field; Robolectric's always answers null. */
@Implements(AccessibilityNodeInfo::class)
class ShadowFoco : ShadowAccessibilityNodeInfo() {
    @Implementation
    protected fun findFocus(foco: Int): AccessibilityNodeInfo? = campo.takeIf { foco == AccessibilityNodeInfo.FOCUS_INPUT }

    companion object { var campo: AccessibilityNodeInfo? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFoco::class])
class GestosTest {

    private fun arrancar() = Telefono.run { if (!Motor.encendido) escritorioNuevo(); arrancar().get() }

    private fun sinHilo() = Thread.getAllStackTraces().values.none { p -> p.any { it.className.startsWith(GestosService::class.java.name) } }

    /** Android binds the accessibility service and connects it. */
    private fun conectar(): GestosService {
        esperar(que = "el hilo de gestos anterior acaba") { sinHilo() }
        return Robolectric.setupService(GestosService::class.java).also { callInstanceMethod<Unit>(it, "onServiceConnected") }
    }

    private fun StrokeDescription.caja() = RectF().also { path.computeBounds(it, true) }

    @Test
    fun conectadoMarcaElPasoYHaceToquesYArrastres() {
        val main = arrancar()
        assertTrue(textos(main).toString(), "Activar control remoto" in textos(main))
        val svc = conectar()
        assertTrue(GestosService.activo)
        assertFalse(textos(main).toString(), "Control remoto" in textos(main))

        enviar("""{"gesto":"TOCAR","x":100,"y":200}""")
        enviar("""{"gesto":"ARRASTRAR","x1":10,"y1":20,"x2":110,"y2":220,"ms":400}""")
        esperar(que = "dos gestos") { shadowOf(svc).gesturesDispatched.size == 2 }
        val (toque, arrastre) = shadowOf(svc).gesturesDispatched.map { it.description().getStroke(0) }
        assertEquals(RectF(100f, 200f, 100f, 200f), toque.caja())
        assertEquals(RectF(10f, 20f, 110f, 220f), arrastre.caja())
        assertEquals(400L, arrastre.duration)

        callInstanceMethod<Boolean>(svc, "onUnbind", ClassParameter.from(Intent::class.java, null))
        assertFalse(GestosService.activo)
        assertTrue(textos(main).toString(), "Activar control remoto" in textos(main))
        esperar(que = "el hilo de gestos acaba al desconectarse") { sinHilo() }
    }

    @Test
    fun textoYTeclasEditanElCampoConElFoco() {
        arrancar()
        val svc = conectar()
        val campo = AccessibilityNodeInfo.obtain().apply { text = "ab"; setTextSelection(1, 1) }
        shadowOf(campo).setOnPerformActionListener { accion, a ->
            if (accion == ACTION_SET_TEXT) campo.text = a.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            if (accion == ACTION_SET_SELECTION) campo.setTextSelection(a.getInt(ACTION_ARGUMENT_SELECTION_START_INT), a.getInt(ACTION_ARGUMENT_SELECTION_END_INT))
            true
        }
        ShadowFoco.campo = campo
        shadowOf(svc).setRootInActiveWindow(AccessibilityNodeInfo.obtain())
        val estado = { "${campo.text}|${campo.textSelectionStart}|${campo.textSelectionEnd}" }

        enviar("""{"gesto":"TEXTO","texto":"😀"}""")
        esperar(que = "texto") { estado() == "a😀b|3|3" }
        enviar("""{"gesto":"TECLA","tecla":"RETROCESO"}""")
        esperar(que = "retroceso") { estado() == "ab|1|1" }
        enviar("""{"gesto":"TECLA","tecla":"IZQUIERDA"}""")
        esperar(que = "izquierda") { estado() == "ab|0|0" }
        // A move leaves the text alone: only the two edits set it.
        assertEquals(2, shadowOf(campo).performedActions.count { it == ACTION_SET_TEXT })
        svc.onDestroy()
        assertFalse(GestosService.activo)
    }
}
