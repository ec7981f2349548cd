/*
 * Tests teslaLiveLink, which streams data from a car linked by carOverBle into a telemetry
 * StateFlow and sends BLE commands back to that car. The second test covers charge logging built
 * on that stream. It also runs teslaMateRepository against StubServer on vehicle_server.py, whose
 * odometer ends up on the charging record that carBookRepository receives.
 */
package kr.velvabex.cluster.vehicle

import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.ChargeType
import kr.velvabex.cluster.carbook.RecordSource
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.vehicle.TeslaTelemetryProto.TeslaBleCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeslaLiveLinkTest {
    private val vin = "5YJ3E1EA7RF000001"

    @Test
    fun liveLinkStreamsTheCarAndCarriesItsCommands() = runBlocking {
        val container = containerOnBackend("http://127.0.0.1:1")
        val live = container.teslaLiveLink
        val car = carOverBle(container, vin)

        // Waits for LIVE status together with battery and gear readings before the snapshot is
        // read.
        awaitTrue { live.telemetry.value.let { it.status == TeslaLiveStatus.LIVE && it.batteryPercent != null && it.gear != null } }
        val t = live.telemetry.value
        assertEquals(78, t.batteryPercent)
        assertEquals(Gear.P, t.gear)

        assertEquals("감시모드 ON 명령을 BLE(무료)로 전송했습니다.", live.sendBleCommand(TeslaBleCommand.SENTRY_ON).getOrThrow())
        awaitTrue { car.sentryOn }
        live.stop()
        // After stop, the command comes back as a failed Result instead of throwing.
        assertTrue(live.sendBleCommand(TeslaBleCommand.SENTRY_OFF).isFailure)
    }

    @Test
    fun aChargeSeenOverBleIsLoggedInTheCarBookWithTeslaMatesOdometer() = StubServer("vehicle_server.py").use { tm ->
        runBlocking {
            val container = containerOnBackend("http://127.0.0.1:1")
            container.settingsRepo.update { it.copy(teslaMateEnabled = true, teslaMateBaseUrl = tm.baseUrl, teslaMateCarId = 1) }
            awaitTrue { container.teslaMateRepository.snapshot.value.connected }
            val live = container.teslaLiveLink
            val car = carOverBle(container, vin).apply { batteryPercent = 41; chargerPowerKw = 7 }
            awaitTrue { live.telemetry.value.let { it.isCharging && it.batteryPercent == 41 } }
            // Raising the battery from 41 to 72 and setting the energy added updates the ongoing
            // charge.
            car.batteryPercent = 72; car.chargeEnergyAddedKwh = 24.6f
            awaitTrue { live.telemetry.value.let { it.batteryPercent == 72 && it.chargeEnergyAddedKwh != null } }
            // Setting charger power to 0 is what lets the charge end and be written to the car
            // book.
            car.chargerPowerKw = 0

            val book = container.carBookRepository.state
            // (TeslaMate's own past charge, 22% -> 80%, is imported beside it.)
            awaitTrue { book.value.chargingRecords.any { it.startBatteryPct == 41 } }
            val r = book.value.chargingRecords.single { it.startBatteryPct == 41 }
            assertEquals(24.6, r.energyAddedKwh, 0.01)
            assertEquals(72 to RecordSource.BLE_AUTO, r.endBatteryPct to r.source)
            // The maximum power of 7 kW is the charger power set at the start, and the record is
            // typed AC_SLOW.
            assertEquals(ChargeType.AC_SLOW to 7, r.chargeType to r.maxPowerKw)
            // 12345 km comes from the odometer reported by the teslaMateRepository server, both as
            // the book's current reading and on the new record.
            assertEquals(12345, book.value.currentOdometerKm)
            assertEquals(12345, r.odometerKm)
        }
    }
}
