package com.brisavik.knsdk

import com.brisavik.knsdk.common.objects.KNError

/** The start's link step: a link store that can't be readied is dropped and its error reported. */
internal class NetworkLinkInitCallback(private val sdk: KNBaseSDK) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) {
        if (error != null) {
            sdk.networkLinkManager = null
            sdk.sendLog(0, error.code)
            sdk.innerCompletion(error, 0)
        }
    }
}
