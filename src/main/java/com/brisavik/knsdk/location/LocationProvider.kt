/*
 * Forwards fixes from the location library's simulator to a KNLocationListener. The config and
 * both managers are set from outside.
 */
package com.brisavik.knsdk.location

import android.app.Application
import com.brisavik.knsdk.common.gps.locationmanager.KNLocationListener
import com.brisavik.knsdk.common.gps.locationmanager.KNMotionListener
import com.brisavik.location.library.api.KMConfig
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMLocationSimListener
import com.brisavik.location.library.api.KMSimStatus
import com.brisavik.location.library.api.impl.KMLocationManager
import com.brisavik.location.library.api.impl.KMLocationSimManager

/**
 * Holds the location library's manager or simulator and hands their fixes on to the listener; a
 * simulation starts playing as soon as its data is ready.
 */
internal class LocationProvider(val application: Application, private val listener: KNLocationListener, val motionListener: KNMotionListener) {
    var config: KMConfig? = null
    var simManager: KMLocationSimManager? = null
    var locationManager: KMLocationManager? = null

    val simListener = object : KMLocationSimListener {
        override fun onKMLocationSimChanged(location: KMLocation) {
            listener.onLocationChanged(location)
        }

        // Only READY_DATA is acted on; if simManager is still null at that moment, nothing plays.
        override fun onKMLocationSimEvent(status: KMSimStatus, message: String) {
            if (status == KMSimStatus.READY_DATA) simManager?.play()
        }
    }
    /**
     * It is the same object as simListener, so fixes that reach either name follow one path.
     */
    val managerListener: KMLocationSimListener = simListener

    /**
     * Both managers are nulled after release, so calling release again does nothing.
     */
    fun release() {
        simManager?.release()
        simManager = null
        locationManager?.release()
        locationManager = null
    }
}
