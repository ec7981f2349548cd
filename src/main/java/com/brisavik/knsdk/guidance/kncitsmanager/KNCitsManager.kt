package com.brisavik.knsdk.guidance.kncitsmanager

import com.brisavik.knsdk.guidance.kncitsmanager.objects.KNCitsData
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

/** The CITS items of the route being guided (route), and who hears when one's data is updated. */
internal class KNCitsManager {
    interface Listener {
        fun citsDataUpdated(manager: KNCitsManager, data: KNCitsData)
    }

    var route: KNRoute? = null
    var signalList: ArrayList<KNCitsData>? = null
    var listener: Listener? = null
}
