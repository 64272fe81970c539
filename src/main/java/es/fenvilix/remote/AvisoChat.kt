/*
 * Shows and removes the single notification that carries a support technician's message. mostrar
 * cleans the text for display, makes sure the "chat" channel exists, wraps an intent that opens
 * the chat in a PendingIntent and posts it under a fixed ID, so each new message replaces the
 * previous one. quitar cancels that same ID.
 */
package es.fenvilix.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Notificación con los mensajes del técnico de soporte, en su propio
 * canal, que abre el chat al tocarla.
 */
object AvisoChat {
    private const val CANAL = "chat"
    /**
     * Fixed ID shared by mostrar and quitar; the permission notice uses 2, so the two
     * notifications don't overwrite each other.
     */
    private const val NOTIFICACION = 3

    fun mostrar(ctx: Context, texto: String) {
        // El resumen va limpio y en una sola línea.
        val resumen = VistaChat.limpiar(texto).replace('\n', ' ')

        val avisos = ctx.getSystemService(NotificationManager::class.java)
        avisos.createNotificationChannel(
            NotificationChannel(CANAL, "Mensajes del técnico", NotificationManager.IMPORTANCE_HIGH),
        )

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extra always
        // holds the latest message, passed raw rather than cleaned.
        val pendiente = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, ChatActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("texto", texto),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        avisos.notify(
            NOTIFICACION,
            Notification.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle("Mensaje del técnico de soporte")
                .setContentText(resumen)
                .setStyle(Notification.BigTextStyle().bigText(resumen))
                .setCategory(Notification.CATEGORY_MESSAGE)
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
