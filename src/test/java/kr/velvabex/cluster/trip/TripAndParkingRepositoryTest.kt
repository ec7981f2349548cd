/*
 * These tests drive TripAndParkingRepository with onTick, one call per telemetry tick. A drive in
 * D followed by a held P must close the trip and report it to the callback. The trip carries its
 * distance, battery change and breadcrumbs, and any floor-pillar read just before parking goes
 * onto the parking record. The other tests check that an unreadable saved store is moved aside,
 * not overwritten, and that a container on the backend adds addresses and toll.
 */
package kr.velvabex.cluster.trip

import android.app.Application
import android.location.Address
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kr.velvabex.cluster.vehicle.awaitTrue
import kr.velvabex.cluster.vehicle.containerOnBackend
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TripAndParkingRepositoryTest {
    @Test
    fun aDriveEndingInParkIsATripAndThePillarReadJustBeforeIsOnTheParking() {
        // Built with both arguments null, this repository is used here only through onTick and its
        // state.
        val repo = TripAndParkingRepository(null, null)
        var ended: Pair<TripRecord, ParkingRecord?>? = null
        var now = 1_765_000_000_000L
        var lat = 37.5000
        // Ten minutes north at 60 km/h in D (a Tesla's gear), one tick a second.
        for (i in 0 until 600) {
            // The arguments are the snapshot, latitude, longitude, tick time and true, plus a
            // callback that keeps the trip and parking handed over when a trip ends.
            repo.onTick(InstrumentSnapshot(speedKmh = 60, gear = Gear.D, batteryPercent = 80), lat, 127.0, now, true) { t, p -> ended = t to p }
            // 60 km/h for one second is 1/60 km. Dividing by 111 km per degree gives about
            // 0.00015° of latitude per tick, so 600 ticks add up to 10 km.
            lat += 60.0 / 3600.0 / 111.0
            now += 1_000L
        }
        // The pillar is recorded at the moment driving stops, before any P tick, so it comes just
        // before the parking.
        repo.recordDetectedFloorPillar("B3층 · A-05", now)
        // Shifted into P and held past the 5 s hold.
        for (i in 0 until 8) {
            repo.onTick(InstrumentSnapshot(speedKmh = 0, gear = Gear.P, batteryPercent = 78), lat, 127.0, now, true) { t, p -> ended = t to p }
            now += 1_000L
        }
        val (trip, parking) = ended!!
        assertEquals(10.0, trip.distanceKm, 0.5)
        assertEquals(80, trip.startBatteryPct)
        // The start battery comes from the first D tick (80) and the end battery from the P ticks
        // (78).
        assertEquals(78, trip.endBatteryPct)
        assertTrue(trip.breadcrumbs.isNotEmpty())
        assertEquals("B3층 · A-05", repo.state.value.lastParking?.floorPillar)
        // The parking handed to the callback is the same record the state reports as lastParking.
        assertEquals(parking?.parkedAtMs, repo.state.value.lastParking?.parkedAtMs)
    }

    @Test
    fun anUnreadableStoreIsKeptAsideRatherThanOverwrittenByTheNextTrip() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A store cut off mid-write.
        val broken = """{"lastParking":null,"recentTrips":[{"id":1765000000000,"startedAtMs":17650"""
        val store = File(app.filesDir, "trip_parking_state.json").apply { writeText(broken) }
        val aside = File(app.filesDir, "trip_parking_state.json.bad")
        val repo = TripAndParkingRepository(app, CoroutineScope(Dispatchers.IO))
        // Building the repository with a context and scope loads the store in the background. The
        // .bad file showing up shows the broken content was moved aside.
        awaitTrue { aside.exists() }
        var now = 1_765_000_000_000L
        // One minute at 60 km/h is about 1 km. The eight P ticks after it end the trip, so a fresh
        // store is written.
        for (i in 0 until 60) {
            repo.onTick(InstrumentSnapshot(speedKmh = 60, gear = Gear.D), 37.5 + i * 60.0 / 3600.0 / 111.0, 127.0, now, true) { _, _ -> }
            now += 1_000L
        }
        repeat(8) {
            repo.onTick(InstrumentSnapshot(gear = Gear.P), 37.51, 127.0, now, true) { _, _ -> }
            now += 1_000L
        }
        awaitTrue { store.exists() }
        // The aside copy must still hold the original broken text byte for byte, so the new trip's
        // write did not overwrite it.
        assertEquals(broken, aside.readText())
    }

    @Test
    fun theContainersTripsGetTheirAddressesAndTheTollOfTheRoadDriven() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val c = containerOnBackend(nas.baseUrl)
            // The geocoder shadow returns this one address for any lookup, so the start and the
            // destination both get it.
            shadowOf(c.geocoder).setFromLocation(listOf(Address(Locale.KOREA).apply { setAddressLine(0, "서울 강남구 역삼동") }))
            // North on 논현로 (a toll piece in the backend stand-in's roads), east on 테헤란로, 200 m a tick at 60 km/h, then P.
            val track = (0..11).map { 37.485 + it * 0.0018 to 127.0365 } + (1..7).map { 37.505 to 127.0365 + it * 0.00215 }
            var now = 1_765_000_000_000L
            track.forEach { (lat, lon) ->
                c.tripAndParkingRepo.onTick(InstrumentSnapshot(speedKmh = 60, gear = Gear.D), lat, lon, now, true) { _, _ -> }
                now += 12_000L
            }
            repeat(2) {
                // Two P ticks 6 s apart hold P for longer than 5 s, which ends the trip.
                c.tripAndParkingRepo.onTick(InstrumentSnapshot(gear = Gear.P), 37.505, 127.0515, now, true) { _, _ -> }
                now += 6_000L
            }
            // Addresses and toll are filled in after the trip is saved. The wait ends only when
            // both are present on the newest trip.
            awaitTrue { c.tripAndParkingRepo.state.value.recentTrips.firstOrNull()?.let { it.estimatedTollWon > 0 && it.startAddress != null } == true }
            val trip = c.tripAndParkingRepo.state.value.recentTrips.single()
            assertEquals("서울 강남구 역삼동" to "서울 강남구 역삼동", trip.startAddress to trip.destination)
            // Both the estimated toll and the raw toll must be 1200 for this track.
            assertEquals(1200 to 1200, trip.estimatedTollWon to trip.rawTollWon)
        }
    }
}
