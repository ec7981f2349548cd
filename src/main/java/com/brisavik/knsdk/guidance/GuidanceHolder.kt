package com.brisavik.knsdk.guidance

import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.guidance.knguidance.KNGuidance

/** Holds the running guidance and the log of origin fixes taken while it guides a route. */
internal class GuidanceHolder {
    var guidance: KNGuidance? = null
    private val additionalInfoLog = AdditionalInfoLog()

    fun logAdditionalInfo(): AdditionalInfoLog? = additionalInfoLog

    class AdditionalInfoLog {
        val originGps = ArrayList<Pair<KNGPSData, String>>()

        fun adapter(): AdditionalInfoLog = this

        fun addOriginGPS(gps: KNGPSData, source: String) {
            originGps.add(Pair(KNGPSData(gps), source))
        }
    }
}
