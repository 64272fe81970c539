/*
 * Serves downloaded package files read-only through a content provider. Both openFile and query
 * resolve the URI through fichero, so both accept exactly the same files. fichero rejects anything
 * that is not an existing .apk sitting directly in the canonical cache folder. query answers with
 * a single-row cursor, while insert, delete and update change nothing.
 */
package es.fenvilix.remote

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Comparte las actualizaciones descargadas con el instalador del sistema. Solo se
 * sirven .apk que existan como fichero directamente dentro de cacheDir (su ruta
 * canónica no puede salir de esa carpeta).
 */
class ProveedorApk : ContentProvider() {

    override fun onCreate() = true

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fichero(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val fichero = fichero(uri)
        // With no projection, the row carries the display name and the size in bytes; any other
        // requested column comes back as null.
        val columnas = projection?.toList() ?: listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columnas.toTypedArray()).apply {
            addRow(
                columnas.map { columna ->
                    when (columna) {
                        OpenableColumns.DISPLAY_NAME -> fichero.name
                        OpenableColumns.SIZE -> fichero.length()
                        else -> null
                    }
                }.toTypedArray<Any?>(),
            )
        }
    }

    private fun fichero(uri: Uri): File {
        val contexto = context ?: throw FileNotFoundException("sin contexto")
        val nombre = uri.lastPathSegment ?: throw FileNotFoundException("sin fichero")
        val cache = contexto.cacheDir.canonicalFile
        val fichero = File(cache, nombre)
        // Comparing the canonical parent with the canonical cache folder rejects names that
        // resolve outside it or into a subfolder. The caller sees a FileNotFoundException that
        // carries the name.
        val plano = fichero.canonicalFile.parentFile == cache
        if (!nombre.endsWith(".apk") || !plano || !fichero.isFile) throw FileNotFoundException(nombre)
        return fichero
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
