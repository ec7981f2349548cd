package com.brisavik.knsdk.geocoder

import com.brisavik.knsdk.common.objects.KNError

/** Hears whether the reverse geocoder got ready (null) or failed, and hands that on. */
class ReverseGeocoderListener(private val callback: (KNError?) -> Unit) {
    fun onLoaded(error: KNError?) = callback(error)
}
