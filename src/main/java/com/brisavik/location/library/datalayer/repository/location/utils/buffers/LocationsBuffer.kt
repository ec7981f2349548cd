/*
 * Time windows over recent fixes and recent indoor/outdoor decisions. Entries older than the
 * window (in ms of measurementUpdateSystemTime) are dropped on refreshDataBuffer.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.buffers

import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMLocation.KMInOutStatus
import com.brisavik.location.library.datalayer.repository.location.model.KMLocation2D

class LocationsBuffer(private val windowMs: Long) {
    val buffer = ArrayList<KMLocation>()
    /** Time of the first indoor fix of the current run; 0 when none. */
    var initLocTime: Long = 0

    val lastIndex: Int get() = buffer.lastIndex
    val timeOfFirst: Long get() = buffer.firstOrNull()?.measurementUpdateSystemTime ?: 0

    fun size() = buffer.size

    fun addToBuffer(loc: KMLocation) {
        buffer.add(loc)
    }

    fun refreshDataBuffer(currentTime: Long) {
        buffer.removeAll { currentTime - it.measurementUpdateSystemTime > windowMs }
    }

    fun getLastLoc(): KMLocation? = buffer.lastOrNull()

    fun getMaxAccuracy(): Float = buffer.maxOfOrNull { it.accuracy } ?: 0f

    fun getMaxAccuracyLastThreeGps(): Float = buffer.takeLast(3).maxOfOrNull { it.accuracy } ?: 0f

    /** GPS fixes that came no more than ONTIME_GAP_MS after the fix before them. */
    fun getGpsOnlyOnTime(): List<KMLocation> =
        buffer.filterIndexed { i, loc ->
            loc.provider == "gps" && (i == 0 || loc.measurementUpdateSystemTime - buffer[i - 1].measurementUpdateSystemTime <= ONTIME_GAP_MS)
        }

    /** True while no two neighbouring fixes lie more than ONTIME_GAP_MS apart. */
    fun isGpsBufferHealthy(): Boolean =
        buffer.zipWithNext().all { (a, b) -> b.measurementUpdateSystemTime - a.measurementUpdateSystemTime <= ONTIME_GAP_MS }

    /** Fixes within radius metres of the KATEC point (x, y). */
    fun getNearLocList(x: Double, y: Double, radius: Int): List<KMLocation> =
        buffer.filter { KMLocation2D(it).distance2DTo(x, y) <= radius }

    companion object {
        private const val ONTIME_GAP_MS = 1500L
    }
}

class InOutStatusBuffer(private val windowMs: Long) {
    private val buffer = ArrayList<Triple<Long, String, KMInOutStatus>>()

    fun addToBuffer(status: Triple<Long, String, KMInOutStatus>) {
        buffer.add(status)
    }

    fun refreshDataBuffer(currentTime: Long) {
        buffer.removeAll { currentTime - it.first > windowMs }
    }

    fun getLatestTime(): Long = buffer.lastOrNull()?.first ?: 0

    /** The last count decisions, or null while fewer are held. */
    fun getRecentList(count: Int): List<Triple<Long, String, KMInOutStatus>>? =
        if (buffer.size < count) null else buffer.takeLast(count)
}
