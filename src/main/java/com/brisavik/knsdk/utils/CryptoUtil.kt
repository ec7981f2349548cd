/*
 * AES-GCM sealing of the SDK's small stored records: a random 12-byte nonce, then the sealed bytes.
 */
package com.brisavik.knsdk.utils

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtil {
    /**
     * Output is the 12-byte nonce, then the ciphertext with GCM's 16-byte tag appended, so a
     * 5-byte record seals to 33 bytes. A fresh nonce on each call means equal inputs seal to
     * different bytes.
     */
    fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(data)
    }

    fun decrypt(data: ByteArray, key: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Takes the nonce back from the first 12 bytes; a wrong key or a changed byte makes
        // doFinal throw instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
        return cipher.doFinal(data, 12, data.size - 12)
    }
}
