/*
 * Base64 text of raw bytes (no line breaks), used where a stored hash or a text column needs bytes.
 */
package com.brisavik.knsdk.codec

import android.util.Base64

object Base64Encoder {
    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
