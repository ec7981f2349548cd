/*
 * Checks that turning on teslaMateEnabled with a base URL and car id makes teslaMateRepository
 * poll StubServer on vehicle_server.py and fill its snapshot. It also checks that the snapshot
 * turns disconnected, with an error, when the car id names a car the server lacks.
 */
package kr.velvabex.cluster.vehicle

import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeslaMateLiveDataTest {
    @Test
    fun enablingTeslaMatePollsTheServerIntoTheSnapshot() = StubServer("vehicle_server.py").use { tm ->
        runBlocking {
            val c = containerOnBackend("http://127.0.0.1:1")
            c.settingsRepo.update { it.copy(teslaMateEnabled = true, teslaMateBaseUrl = tm.baseUrl, teslaMateCarId = 1) }
            awaitTrue { c.teslaMateRepository.snapshot.value.connected }
            val s = c.teslaMateRepository.snapshot.value
            assertEquals("하얀 모델3", s.carName)
            assertEquals(78, s.batteryLevel)
            assertEquals(Gear.P, s.gear)
            assertEquals(0, s.speedKmh)
            assertEquals(true, s.vehicleLocked)
            assertEquals(18.4, s.lastDriveDistanceKm!!, 0.01)
            assertEquals(97.2, s.batteryHealthPct!!, 0.01)

            val charges = c.teslaMateRepository.apiClient.fetchAllCharges(tm.baseUrl, "", 1).getOrThrow()
            // The server lists a single charge: 41.2 kWh at a cost of 12360 won.
            assertEquals(listOf(41.2 to 12360L), charges.map { it.energyAddedKwh to it.costWon })

            c.settingsRepo.update { it.copy(teslaMateCarId = 9) }
            // Changing only the car id to 9 is enough to trigger a new poll; the server answers
            // 404 for that id, and the snapshot carries the HTTP code in errorDetail.
            awaitTrue { !c.teslaMateRepository.snapshot.value.connected }
            assertEquals("TeslaMateApi 응답 오류 (HTTP 404)", c.teslaMateRepository.snapshot.value.errorDetail)
        }
    }
}
