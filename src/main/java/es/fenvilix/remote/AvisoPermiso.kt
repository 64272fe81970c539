/*
 * Posts and removes the notification for a permission the technician asks for. mostrar takes its
 * title and body from the given Permisos.Vista and makes sure the "permisos" channel exists. A tap
 * or a full-screen launch opens PedirPermisoActivity with the permission name. The fixed ID means
 * a newer request replaces the older one, and quitar cancels it.
 */
package es.fenvilix.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Notificación que avisa de que el técnico pide un permiso y abre la
 * pantalla para concederlo.
 */
object AvisoPermiso {
    private const val CANAL = "permisos"
    private const val NOTIFICACION = 2

    fun mostrar(ctx: Context, permiso: String, v: Permisos.Vista) {
        val avisos = ctx.getSystemService(NotificationManager::class.java)
        // Creating the channel on every call still works once it exists, because Android keeps the
        // existing channel's importance as the user left it.
        avisos.createNotificationChannel(
            NotificationChannel(CANAL, "Permisos que pide el técnico", NotificationManager.IMPORTANCE_HIGH),
        )

        // Request code 0 plus FLAG_UPDATE_CURRENT keeps one PendingIntent whose extra is
        // overwritten, so it carries only the latest permission.
        val pendiente = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, PedirPermisoActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PedirPermisoActivity.EXTRA_PERMISO, permiso),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        avisos.notify(
            NOTIFICACION,
            Notification.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(v.titulo)
                .setContentText(v.avisoTexto)
                .setStyle(Notification.BigTextStyle().bigText(v.avisoTexto))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(pendiente)
                .setFullScreenIntent(pendiente, true)
                .setAutoCancel(true)
                .build(),
        )
    }

    fun quitar(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(NOTIFICACION)
    }
}
