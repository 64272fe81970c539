/*
 * Keeps a partial CPU wake lock and a low-latency wifi lock held from activar until desactivar.
 * Repeated calls to activar do not acquire the locks again. desactivar releases whichever lock is
 * held and clears both, so a later activar acquires them afresh.
 */
package es.fenvilix.remote

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager

/**
 * Mantiene despiertos la CPU y el wifi mientras dura la sesión.
 */
object Despierto {

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    fun activar(ctx: Context) {
        if (wakeLock != null) return
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "soporte-tecnico:sesion-activa"
        ).apply { acquire() }
        activarWifi(ctx)
    }

    /** Wifi en modo de baja latencia, sin cuenta de referencias. */
    private fun activarWifi(ctx: Context) {
        if (wifiLock != null) return
        // Without a WifiManager, only the CPU lock is held.
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "soporte-tecnico:wifi-sesion")
            .apply { setReferenceCounted(false); acquire() }
    }

    fun desactivar() {
        // isHeld is checked so that a lock that is no longer held is not released.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        wifiLock?.let { if (it.isHeld) it.release() }
        wifiLock = null
    }

    /** Solo para tests. */
    fun paraTests(reset: Boolean) {
        if (reset) desactivar()
    }
}
