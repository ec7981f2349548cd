package com.brisavik.knsdk.listener

import com.brisavik.knsdk.common.objects.KNError

/** Hears the answer of one SDK request: its bytes, or the error. */
fun interface HttpListener {
    fun onResult(data: ByteArray?, error: KNError?)
}
