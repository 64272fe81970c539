package es.fenvilix.remote

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConfApkTest {

    private fun archivo() = File.createTempFile("rfm", ".apk").apply { deleteOnExit() }

    @Test
    fun encuentraLaConfiguracionEntreLosParesDelBloqueDeFirma() {
        val apk = apkFirmado(archivo(), 0x7109871a to "firma v2", ConfApk.ID_CONF.toInt() to "servidor=tecnico\n")
        assertEquals("servidor=tecnico\n", ConfApk.leer(apk))
    }

    @Test
    fun sinBloqueOConUnParQueSeSaleDelBloqueNoHayConfiguracion() {
        val zip = archivo().apply { ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(1) } }
        assertNull(ConfApk.leer(zip))
        assertNull(ConfApk.leer(apkFirmado(archivo(), ConfApk.ID_CONF.toInt() to "servidor=tecnico", sobra = 1)))
    }

    companion object {
        /**
         * An APK's tail as its signer leaves it: the signing block with [pares] (id to value), an
         * empty central directory and its end record; [sobra] is added to each pair's length.
         */
        fun apkFirmado(f: File, vararg pares: Pair<Int, String>, sobra: Long = 0): File {
            val valores = pares.map { (id, v) -> id to v.toByteArray() }
            val n = valores.sumOf { 12 + it.second.size } + 24L
            val b = ByteBuffer.allocate(n.toInt() + 30).order(ByteOrder.LITTLE_ENDIAN).putLong(n)
            for ((id, v) in valores) b.putLong(4 + v.size + sobra).putInt(id).put(v)
            b.putLong(n).put("APK Sig Block 42".toByteArray())
                .putInt(0x06054b50).putLong(0).putInt(0).putInt(n.toInt() + 8).putShort(0)
            f.writeBytes(b.array())
            return f
        }
    }
}
