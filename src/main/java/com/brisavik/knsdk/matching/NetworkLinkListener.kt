package com.brisavik.knsdk.matching

import com.brisavik.knsdk.common.objects.KNError

/** Hears whether the road link store got ready (null) or failed, and hands that on. */
class NetworkLinkListener(private val callback: (KNError?) -> Unit) {
    fun onAttached(error: KNError?) = callback(error)
}
