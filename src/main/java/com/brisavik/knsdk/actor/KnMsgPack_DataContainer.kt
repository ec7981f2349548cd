/*
 * The key of the SDK's sealed records, made from the certification's secret key (its SHA-256).
 * Without a secret key (no certification) there is no key, and key() and decrypt throw.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.utils.CryptoUtil
import java.security.MessageDigest

class KnMsgPack_DataContainer(private val secretKey: String?) {
    fun key(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(checkNotNull(secretKey) { "no secret key" }.toByteArray())

    fun decrypt(data: ByteArray): ByteArray? = CryptoUtil.decrypt(data, key())
}
