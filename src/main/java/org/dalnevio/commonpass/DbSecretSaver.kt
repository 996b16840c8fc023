/*
 * Keeps one database secret, a random UUID string, in the encrypted file "dbSecret" under
 * filesDir. The first call generates and writes it, and later calls read it back. Both paths open
 * the file through EncryptedFile with a MasterKey, so the bytes on disk are never the plain
 * secret.
 */
package org.dalnevio.commonpass

import android.content.Context

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey

import java.io.File
import java.util.UUID

object DbSecretSaver {
    private fun writeSecret(applicationContext: Context, file: File, data: ByteArray) {
        val encryptedFile = makeEncryptedFile(applicationContext, file)
        // EncryptedFile refuses to open an output over an existing file, which holds here because
        // this runs only when the file is absent.
        encryptedFile.openFileOutput().apply {
            write(data)
            flush()
            close()
        }
    }

    private fun readSecret(applicationContext: Context, file: File): ByteArray {
        val encryptedFile = makeEncryptedFile(applicationContext, file)

        val inputStream = encryptedFile.openFileInput()
        val buffer = inputStream.readBytes()
        inputStream.close()

        return buffer
    }

    /**
     * Builds the MasterKey with the default alias on each call, so reads and writes use the same
     * key.
     */
    private fun makeEncryptedFile(applicationContext: Context, file: File): EncryptedFile {
        val masterKey = MasterKey.Builder(applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedFile.Builder(
            applicationContext,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
        ).build()
    }

    fun getOrCreateDbSecret(applicationContext: Context): String {
        val file = File(applicationContext.filesDir, "dbSecret")
        return String(if (file.exists()) {
            readSecret(applicationContext, file)
        } else {
            try {
                val generatedSecret = UUID.randomUUID().toString().encodeToByteArray()
                writeSecret(applicationContext, file, generatedSecret)
                generatedSecret
            } catch (e: Exception) {
                // Deleting a partly written file makes the next call generate a new secret instead
                // of reading a broken file.
                file.delete()
                throw e
            }
        })
    }
}
