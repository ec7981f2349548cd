package com.brisavik.knsdk

import com.brisavik.knsdk.common.objects.KNError

/** The start's GPS step: when the location sources can't start (C105), the error is reported. */
internal class GpsLocationCallback(private val sdk: KNBaseSDK) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) {
        if (error != null) {
            sdk.sendLog(0, error.code)
            sdk.innerCompletion(error, 0)
        }
    }
}
