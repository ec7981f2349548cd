/*
 * Feeds fused location fixes to a KNLocationListener and reports whether device settings meet the
 * same request. start registers the callback on the main looper and stop removes it, so fixes
 * arrive only between these calls.
 */
package com.brisavik.knsdk.location

import android.annotation.SuppressLint
import android.app.Application
import android.os.Looper
import com.brisavik.knsdk.common.gps.locationmanager.KNLocationListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

/** Play services' fused location, one fix a second, and its location settings check. */
internal class FusedLocationProvider(val application: Application, private val listener: KNLocationListener) {
    private val client = LocationServices.getFusedLocationProviderClient(application)
    /**
     * start and checkSettings share this request, so the settings check tests the same priority
     * and interval that updates ask for.
     */
    private val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result can hold several fixes; each is passed on in list order.
            result.locations.forEach { listener.onLocationChanged(it) }
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // without the location permission no fused fixes come
        }
    }

    fun stop() {
        // Removal matches by callback instance, so this must be the object registered in start.
        client.removeLocationUpdates(callback)
    }

    fun checkSettings() {
        // A failure that is not an ApiException is reported as RESULT_INTERNAL_ERROR.
        LocationServices.getSettingsClient(application)
            .checkLocationSettings(LocationSettingsRequest.Builder().addLocationRequest(request).build())
            .addOnCompleteListener { task ->
                listener.onGPSSettingStatus(if (task.isSuccessful) Status.RESULT_SUCCESS else (task.exception as? ApiException)?.status ?: Status.RESULT_INTERNAL_ERROR)
            }
    }
}
