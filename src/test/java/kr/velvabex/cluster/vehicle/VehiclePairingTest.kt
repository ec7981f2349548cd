/*
 * Runs the helpers behind the pairing screen directly, with Compose state holders standing for the
 * screen's fields. fetchTessieVehicles fills those fields from StubServer on vehicle_server.py,
 * saveVehicleProfile stores the car, and markVehiclePaired finishes onboarding. The step counter
 * tracks progress: 0 before a successful fetch, 2 after it, and 4 after saving. The VIN decoder,
 * pointed at the same server, sets the car model setting from the saved VIN.
 */
package kr.velvabex.cluster.vehicle

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.ui.pairing.fetchTessieVehicles
import kr.velvabex.cluster.ui.pairing.markVehiclePaired
import kr.velvabex.cluster.ui.pairing.saveVehicleProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VehiclePairingTest {
    /**
     * These holders are shared by the helpers the way the screen shares them; JUnit makes a new
     * instance per test, so each test starts from these defaults.
     */
    private val nickname = mutableStateOf("")
    private val vin = mutableStateOf("")
    private val bat = mutableStateOf<Int?>(null)
    private val range = mutableStateOf<Int?>(null)
    private val method = mutableStateOf(VehicleLinkMethod.VIN_BLE)
    private val step = mutableIntStateOf(0)
    private val key = mutableStateOf("")
    private val error = mutableStateOf<String?>(null)

    /**
     * Passes the shared holders plus fresh ones for the states this test does not read.
     */
    private suspend fun fetch(container: kr.velvabex.cluster.di.AppContainer) = fetchTessieVehicles(
        container, mutableStateOf(false), error, key, nickname, vin, bat, range, method,
        mutableStateOf(true), step, mutableStateOf(emptyList()), mutableStateOf(null),
    )

    @Test
    fun tessieKeyBringsTheCarWhichIsSavedAsPairedWithItsModel() = StubServer("vehicle_server.py").use { srv ->
        runBlocking {
            val container = containerOnBackend("http://127.0.0.1:1")
            container.tessieClient.baseUrl = srv.baseUrl
            container.vinDecoderBaseUrl = srv.baseUrl

            key.value = "wrong-key"
            fetch(container)
            assertEquals("Tessie API 키 인증 실패 (HTTP 401)", error.value)
            // A rejected key sets the error text and leaves the step at 0.
            assertEquals(0, step.intValue)

            key.value = "tessie-demo-key"
            fetch(container)
            assertEquals("5YJ3E1EA7RF000001", vin.value)
            assertEquals("하얀 모델3", nickname.value)
            assertEquals(VehicleLinkMethod.TESSIE, method.value)
            assertEquals(78, bat.value)
            assertEquals(339, range.value) // 210.5 mi
            // A successful fetch fills the fields from the server and moves the step to 2.
            assertEquals(2, step.intValue)

            saveVehicleProfile(container, false, {}, nickname, vin, method, key, bat, range, step)
            assertEquals(4, step.intValue)
            // Saving also feeds the fetched battery level into the simulator.
            assertEquals(78, container.simulator.state.value.batteryPercent)
            var done = false
            markVehiclePaired(container) { done = true }
            val profile = container.vehicleRepository.awaitProfile()
            assertTrue(done && profile.isPaired && profile.onboardingCompleted)
            assertEquals(listOf("5YJ3E1EA7RF000001"), profile.garage.map { it.vin })
            // The key is kept as tessieApiKey on the garage entry.
            assertEquals("tessie-demo-key", profile.garage.single().tessieApiKey)

            // The saved VIN goes through the VIN decoder stand-in into the car model setting.
            awaitTrue { container.settingsRepo.settings.value.teslaCarModel == TeslaCarModel.MODEL_3_HIGHLAND }
        }
    }
}
