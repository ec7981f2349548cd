/*
 * Stand-in for the SDK's licence service (certification at the gateway). It always refuses: a
 * check reports the refusal to the SDK's start and never calls its callback, and a
 * re-authentication never re-sends the request. It holds no keys or tokens of its own.
 */
package com.brisavik.knsdk.common.certification

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode

class KNCertification(val apiKey: String, val gwUrl: String) {
    val cid: String = ""
    val userId: String? = null
    val authToken: String? = null
    val secretKey: String? = null

    fun checkCertification(status: KNCertificationStatus, callback: (KNError, String) -> Unit) {
        KNSDK.innerCompletion(errorWithCode("C103", "SDK Certification Failed ($status refused)"), 0)
    }

    fun reauthenticate(callback: () -> Unit) = Unit
}
