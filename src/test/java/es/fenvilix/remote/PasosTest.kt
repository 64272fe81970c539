/*
 * Robolectric tests of the main screen's setup steps: each step's button opens its own Android
 * settings screen, and on the next resume the steps already granted are gone. The second test
 * blocks accessibility with the restricted-settings app op, so the step becomes an unlock step
 * that opens the app's details page. Once the op is allowed, the app reopens accessibility
 * settings on resume without a tap.
 */
package es.fenvilix.remote

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import es.fenvilix.remote.Telefono.arrancar
import es.fenvilix.remote.Telefono.escritorioNuevo
import es.fenvilix.remote.Telefono.pulsar
import es.fenvilix.remote.Telefono.textos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasosTest : EnElTelefono() {

    private val ACCESIBILIDAD = "android.settings.ACCESSIBILITY_DETAILS_SETTINGS"
    private val RESTRINGIDOS = "android:access_restricted_settings"

    /** Both tests share the process's Motor: the desk is emptied only before its first start. */
    private fun abrirApp() = run { if (!Motor.encendido) escritorioNuevo(); arrancar() }

    @Test
    fun cadaPasoAbreSuAjusteYSeVaAlConcederse() {
        // Files access is denied up front, so the files step is among the four buttons shown.
        todosLosArchivos(AppOpsManager.MODE_ERRORED)
        val bateria = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${app.packageName}"))
        val pm = shadowOf(app.packageManager)
        // Two activities answer the battery request for package: URIs, so the test can check which
        // one the app names (com.android.settings, below).
        for (p in listOf("com.otro", "com.android.settings")) ComponentName(p, "$p.A").let {
            pm.addActivityIfNotPresent(it)
            pm.addIntentFilterForActivity(it, IntentFilter(bateria.action).apply { addDataScheme("package") })
        }
        val c = abrirApp()
        val main = c.get()
        val botones = listOf("Activar control remoto", "Permitir que siga activo", "Activar avisos", "Dar acceso a los archivos")
        assertTrue(textos(main).toString(), textos(main).containsAll(botones))

        // Taps the buttons in order. Each tap must start an activity or the !! fails the test, and
        // the list of intents keeps the buttons' order.
        val abiertos = botones.map { pulsar(main, it); siguiente()!! }
        assertEquals(
            listOf(ACCESIBILIDAD, bateria.action, Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION),
            abiertos.map { it.action },
        )
        assertEquals("es.fenvilix.remote/es.fenvilix.remote.GestosService", abiertos[0].getStringExtra("android.provider.extra.ACCESSIBILITY_SERVICE_COMPONENT_NAME"))
        assertEquals("com.android.settings", abiertos[1].`package`)
        assertEquals(app.packageName, abiertos[2].getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("package:es.fenvilix.remote", abiertos[3].dataString)

        // Granted while away: gone on return.
        c.pause()
        bateriaConcedida()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        todosLosArchivos(AppOpsManager.MODE_ALLOWED)
        c.resume()
        // With battery, notifications and files granted, only the first button, accessibility, is
        // left.
        assertEquals(botones.take(1), textos(main).filter { it in botones })
    }

    @Test
    fun losAjustesRestringidosPasanPorLaFichaYAlVolverAbrenElAjuste() {
        modo(RESTRINGIDOS, AppOpsManager.MODE_ERRORED)
        val c = abrirApp()
        val main = c.get()
        // The first try meets Android's block; after it the step explains how to lift it.
        pulsar(main, "Activar control remoto")
        assertEquals(ACCESIBILIDAD, siguiente()?.action)
        // The pause and resume after the blocked try are what turn the step into its unlock
        // button.
        c.pause().resume()
        pulsar(main, "Desbloquear el control remoto")
        val ficha = siguiente()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ficha.action)
        assertEquals("package:es.fenvilix.remote", ficha.dataString)
        assertEquals(Ajustes.GUIA_FICHA, ShadowToast.getTextOfLatestToast())

        c.pause().resume() // still blocked: nothing opens
        assertNull(siguiente())
        c.pause()
        modo(RESTRINGIDOS, AppOpsManager.MODE_ALLOWED)
        c.resume()
        // Now that the op is allowed, the app opens accessibility settings by itself on resume,
        // with no tap.
        assertEquals(ACCESIBILIDAD, siguiente()?.action)
    }
}
