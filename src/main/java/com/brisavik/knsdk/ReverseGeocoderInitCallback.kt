package com.brisavik.knsdk

import com.brisavik.knsdk.common.objects.KNError

/** The start's geocoder step: a geocoder that can't be readied is dropped and its error reported. */
internal class ReverseGeocoderInitCallback(private val sdk: KNBaseSDK) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) {
        if (error != null) {
            sdk.reverseGeocoder = null
            sdk.sendLog(0, error.code)
            sdk.innerCompletion(error, 0)
        }
    }
}
