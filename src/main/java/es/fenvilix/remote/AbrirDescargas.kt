package es.fenvilix.remote

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File

/**
 * Abre la carpeta de Descargas para enseñarle al cliente los archivos que le envía el técnico.
 *
 * Aquí no se leen ni se tocan: se pide a la aplicación de archivos que los muestre.
 */
object AbrirDescargas {

    /**
     * Lanza el explorador de la carpeta. Devuelve true si alguna aplicación se hizo cargo.
     * La ruta se pide a [Nativo].
     */
    fun abrir(pantalla: Activity): Boolean {
        val ruta = Nativo.nativeCarpetaDescargas()?.ifBlank { null }
            ?: return avisar(pantalla, "").let { false }
        for (documento in Descargas.documentos(ruta, asegurarCarpeta(File(ruta)))) {
            if (intentarCarpeta(pantalla, documento)) return true
        }
        if (lanzar(pantalla, Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))) return true
        return avisar(pantalla, ruta).let { false }
    }

    /** Crea la carpeta si falta; dice si existe. */
    private fun asegurarCarpeta(carpeta: File): Boolean {
        if (carpeta.isDirectory) return true
        carpeta.mkdirs()
        return carpeta.isDirectory
    }

    /** Lo mismo, sin Activity: si no puede, no avisa. */
    fun desdeApp(app: Context): Boolean {
        val ruta = Nativo.nativeCarpetaDescargas()?.ifBlank { null } ?: return false
        for (documento in Descargas.documentos(ruta, asegurarCarpeta(File(ruta)))) {
            if (intentarCarpeta(app, documento)) return true
        }
        return lanzar(app, Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** La carpeta concreta, no la pantalla genérica de descargas. */
    private fun intentarCarpeta(pantalla: Context, documento: String): Boolean {
        val abrirCarpeta = Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                Uri.parse(Descargas.uri(documento)),
                DocumentsContract.Document.MIME_TYPE_DIR
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return lanzar(pantalla, abrirCarpeta)
    }

    private fun lanzar(pantalla: Context, intent: Intent): Boolean {
        return try {
            pantalla.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    /** Dice dónde están los archivos cuando no se ha podido abrir la carpeta. */
    private fun avisar(pantalla: Activity, ruta: String) {
        val mensaje = if (ruta.isEmpty())
            "Este móvil no tiene una aplicación de archivos con la que abrir la carpeta. Los " +
                "archivos que te envíe el técnico están en «Descargas/RFM Remote»."
        else
            Descargas.aviso(ruta)
        AlertDialog.Builder(pantalla)
            .setTitle(Descargas.TITULO)
            .setMessage(mensaje)
            .setPositiveButton("Entendido") { d, _ -> d.dismiss() }
            .show()
    }
}
