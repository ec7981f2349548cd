package kr.velvabex.cluster.trip

import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TripAndParkingRepositoryTest {
    @Test
    fun aDriveEndingInParkIsATripAndThePillarReadJustBeforeIsOnTheParking() {
        val repo = TripAndParkingRepository(null, null)
        var ended: Pair<TripRecord, ParkingRecord?>? = null
        var now = 1_765_000_000_000L
        var lat = 37.5000
        // Ten minutes north at 60 km/h in D (a Tesla's gear), one tick a second.
        for (i in 0 until 600) {
            repo.onTick(InstrumentSnapshot(speedKmh = 60, gear = Gear.D, batteryPercent = 80), lat, 127.0, now, true) { t, p -> ended = t to p }
            lat += 60.0 / 3600.0 / 111.0
            now += 1_000L
        }
        repo.recordDetectedFloorPillar("B3층 · A-05", now)
        // Shifted into P and held past the 5 s hold.
        for (i in 0 until 8) {
            repo.onTick(InstrumentSnapshot(speedKmh = 0, gear = Gear.P, batteryPercent = 78), lat, 127.0, now, true) { t, p -> ended = t to p }
            now += 1_000L
        }
        val (trip, parking) = ended!!
        assertEquals(10.0, trip.distanceKm, 0.5)
        assertEquals(80, trip.startBatteryPct)
        assertEquals(78, trip.endBatteryPct)
        assertTrue(trip.breadcrumbs.isNotEmpty())
        assertEquals("B3층 · A-05", repo.state.value.lastParking?.floorPillar)
        assertEquals(parking?.parkedAtMs, repo.state.value.lastParking?.parkedAtMs)
    }
}
