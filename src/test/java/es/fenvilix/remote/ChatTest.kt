package es.fenvilix.remote

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import es.fenvilix.remote.Telefono.arrancar
import es.fenvilix.remote.Telefono.enviar
import es.fenvilix.remote.Telefono.escritorio
import es.fenvilix.remote.Telefono.esperar
import es.fenvilix.remote.Telefono.pulsar
import es.fenvilix.remote.Telefono.salida
import es.fenvilix.remote.Telefono.textos
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ChatTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val avisos get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** What a test opened, closed after it so that the next one starts with no chat in view. */
    private val abiertos = mutableListOf<ActivityController<ChatActivity>>()
    private var control: ServiceController<GestosService>? = null

    @Before
    fun desdeCero() {
        ArranqueTest.motorParado()
        arrancar()
    }

    @After
    fun cerrar() {
        abiertos.forEach { it.destroy() }
        control?.destroy()
    }

    /** The screen the app asked Android to open. */
    private fun pedida(): Intent {
        esperar(que = "el chat") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** Opens the chat as Android does, with the app's [intent]. */
    private fun abrirChat(intent: Intent? = pedida()) =
        Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { abiertos += it }

    private fun campo(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { campo(g.getChildAt(it)) } }

    @Test
    fun conElControlApagadoLlegaUnAvisoQueAbreElChat() {
        enviar("""{"tipo":"CHAT","texto":"Hola,\u0007\nsoy Ana "}""")
        esperar(que = "el aviso") { avisos.isNotEmpty() }
        assertEquals("Hola, soy Ana", avisos.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(shadowOf(app).nextStartedActivity)
        avisos.single().contentIntent.send()
        val chat = abrirChat()
        assertTrue(textos(chat.get()).toString(), "Técnico: Hola,\nsoy Ana" in textos(chat.get()))
        assertTrue(avisos.isEmpty())
        // Once the user leaves the chat, a message is a notice again.
        chat.pause()
        enviar("""{"tipo":"CHAT","texto":"¿Sigues?"}""")
        esperar(que = "otro aviso") { avisos.isNotEmpty() }
    }

    @Test
    fun conElControlEncendidoSeAbreElChatSigueElHiloYSeContesta() {
        control = Robolectric.buildService(GestosService::class.java).create()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(control!!.get())
        enviar("""{"tipo":"CHAT","texto":"¿Me ves?"}""")
        val chat = abrirChat()
        val pantalla = chat.get()
        enviar("""{"tipo":"CHAT","texto":"Pulsa Ajustes"}""")
        esperar(que = "el segundo mensaje") { "Técnico: Pulsa Ajustes" in textos(pantalla) }
        assertTrue("Técnico: ¿Me ves?" in textos(pantalla))
        assertNull(shadowOf(app).nextStartedActivity)
        val campo = campo(pantalla.window.decorView)!!
        campo.setText("Ya lo veo")
        pulsar(pantalla, "Enviar")
        assertTrue(salida().toString(), "chat Ya lo veo" in salida())
        assertTrue(textos(pantalla).toString(), "Ya lo veo" in textos(pantalla))
        assertEquals("", campo.text.toString())
        assertTrue(avisos.isEmpty())
    }

    @Test
    fun sinTextoNoSeEnviaYSiNoSaleSeAvisa() {
        val pantalla = abrirChat(null).get()
        val campo = campo(pantalla.window.decorView)!!
        campo.setText("  \n ")
        pulsar(pantalla, "Enviar")
        assertTrue(salida().none { it.startsWith("chat") })
        assertTrue("Todavía no hay mensajes." in textos(pantalla))
        // salida can't be written: the core answers false.
        File(escritorio, "salida").run { delete(); mkdir() }
        campo.setText("Hola")
        pulsar(pantalla, "Enviar")
        val t = textos(pantalla)
        assertTrue(t.toString(), "No se pudo enviar el mensaje. Inténtalo otra vez." in t)
        // Not in the thread: only the field keeps it, to try again.
        assertEquals(1, t.count { it == "Hola" })
        assertEquals("Hola", campo.text.toString())
    }
}
