/*
 * Seals and opens byte arrays with an AES-GCM key held in the Android keystore under a fixed
 * alias. sellar and abrir call clave on every use; it loads that key or, the first time, generates
 * it. sellar lets the cipher choose a fresh IV and writes it after the version byte. abrir reads
 * the IV and the ciphertext with its tag back from fixed offsets.
 */
package es.fenvilix.remote

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Sella datos con una clave AES-256 (GCM) guardada en el AndroidKeyStore del
 * dispositivo, que no deja extraerla. Formato: [versión][IV][cifrado + etiqueta].
 */
class SelladorKeystore {

    private companion object {
        const val VERSION: Byte = 1
        const val IV = 12
        const val ETIQUETA = 16
    }

    private val alias = "rfm-remote-sellado"

    private fun clave(): SecretKey {
        val almacen = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (almacen.getKey(alias, null) as? SecretKey)?.let { return it }
        val generador = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generador.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generador.generateKey()
    }

    fun sellar(claro: ByteArray): ByteArray {
        val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
        cifrador.init(Cipher.ENCRYPT_MODE, clave())
        return byteArrayOf(VERSION) + cifrador.iv + cifrador.doFinal(claro)
    }

    /** null: sello demasiado corto, de otra versión o que no se puede descifrar. */
    fun abrir(sellado: ByteArray): ByteArray? {
        // The minimum is 29 bytes: one version byte, a 12-byte IV and a 16-byte tag around an
        // empty plaintext.
        if (sellado.size < 1 + IV + ETIQUETA || sellado[0] != VERSION) return null
        return try {
            val cifrador = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length is given in bits, 16 × 8 = 128. A different key or altered bytes make
            // doFinal throw, which becomes null.
            cifrador.init(Cipher.DECRYPT_MODE, clave(), GCMParameterSpec(ETIQUETA * 8, sellado, 1, IV))
            cifrador.doFinal(sellado, 1 + IV, sellado.size - 1 - IV)
        } catch (_: GeneralSecurityException) {
            null
        }
    }
}
