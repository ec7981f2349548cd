/*
 * Turns the GPS provider of Android's LocationManager into a Flow of LocationFix values. It first
 * emits the last known fix, if there is one, and then live updates at most once per second. Each
 * collector registers its own listener on the main looper, and that listener is removed when
 * collection ends. Raw Location fields pass through toFix, which converts speed to km/h and turns
 * missing values into nulls.
 */
package kr.velvabex.cluster.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class AndroidLocationSource(private val context: Context) : LocationSource {

    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    override fun fixes(): Flow<LocationFix> {
        // Without fine location permission the flow completes at once with no fixes instead of
        // failing.
        if (!hasPermission()) return emptyFlow()
        return callbackFlow {
            // trySend never suspends the main-looper callback; a fix is dropped if the channel
            // buffer is full.
            val listener = LocationListener { loc -> trySend(loc.toFix()) }
            try {
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { trySend(it.toFix()) }
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    /* minTimeMs = */ 1000L,
                    /* minDistanceM = */ 0f,
                    listener,
                    Looper.getMainLooper(),
                )
            } catch (e: SecurityException) {
                // A permission revoked after the check ends the flow with this exception, so
                // collectors see the error.
                close(e)
            } catch (e: IllegalArgumentException) {
                // An unusable provider also closes the flow with the error instead of leaving it
                // open with no fixes.
                close(e)
            }
            // awaitClose keeps the producer alive until the collector cancels, and only then
            // unregisters the listener.
            awaitClose { lm.removeUpdates(listener) }
        }
    }

    /**
     * Speed in m/s times 3.6 gives km/h, so 10 m/s becomes 36 km/h; bearing is kept only above 1
     * m/s, that is 3.6 km/h.
     */
    private fun Location.toFix(): LocationFix = LocationFix(
        lat = latitude,
        lon = longitude,
        speedKmh = if (hasSpeed()) speed * 3.6f else null,
        // bearing is undefined when stationary — drop it so we don't fabricate heading
        bearingDeg = if (hasBearing() && speed > 1f) bearing else null,
        accuracyM = if (hasAccuracy()) accuracy else null,
        timeMs = time,
    )
}
