/*
 * Forwards the device's GPS fixes to a KNLocationListener and the GNSS engine's start, stop and
 * first-fix events to a KNGnssStatusListener. start registers both listeners with the system
 * LocationManager, and stop removes them.
 */
package com.brisavik.knsdk.location

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.brisavik.knsdk.common.gps.locationmanager.KNGnssStatusListener
import com.brisavik.knsdk.common.gps.locationmanager.KNLocationListener

/** A location source that can be stopped. */
internal interface GmsLocationHelper {
    fun stop()
}

/** The device's own GPS through Android's LocationManager, with the GNSS engine's status. */
internal class GmsLocationTracker(val application: Application, private val listener: KNLocationListener, private val gnssListener: KNGnssStatusListener) : GmsLocationHelper {
    private val manager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The listener objects are kept in fields because stop must hand the same instances back to
     * the LocationManager to unregister them.
     */
    private val locationListener = LocationListener { location: Location -> listener.onLocationChanged(location) }
    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onStarted() = gnssListener.onStarted()
        override fun onStopped() = gnssListener.onStopped()
        override fun onFirstFix(ttffMillis: Int) = gnssListener.onFirstFix(ttffMillis)
    }

    @SuppressLint("MissingPermission")
    fun start() {
        try {
            // A fix is asked for at most every 100 ms with no minimum distance, and it is
            // delivered on the main looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100L, 0f, locationListener, Looper.getMainLooper())
            manager.registerGnssStatusCallback(gnssCallback, null)
        } catch (e: SecurityException) {
            // without the location permission the tracker stays silent
        }
    }

    override fun stop() {
        manager.removeUpdates(locationListener)
        manager.unregisterGnssStatusCallback(gnssCallback)
    }
}
