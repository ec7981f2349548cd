/*
 * Exercises the container's garage functions against StubServer on nas_server.py. switchVehicle
 * changes the active car, and runVehicleCheck puts at most one question into vehicleCheck.
 * resolveVehicleCheck applies the chosen answer, which can keep, archive or delete a car, and then
 * clears the question. The last case shows the profile moving to another car when the active one
 * is deleted.
 */
package kr.velvabex.cluster.vehicle

import java.net.URL
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.di.AppContainer.VehicleCheckAction
import kr.velvabex.cluster.di.AppContainer.VehicleCheckReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VehicleGarageTest {
    /**
     * 90 days in milliseconds is 7,776,000,000, which is above Int's maximum, so the 90L keeps the
     * product in Long.
     */
    private val old = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000

    @Test
    fun switchingAndTheStillDrivingCheckManageTheGarage() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val c = containerOnBackend(nas.baseUrl)
            val repo = c.vehicleRepository
            repo.addVehicle(SavedVehicle("5YJ3E1EA7RF000001", "모델3", VehicleLinkMethod.TESLA_OAUTH.name, addedAtMs = System.currentTimeMillis()))
            repo.addVehicle(SavedVehicle("7SDKNRRF8TN374632", "모델Y", VehicleLinkMethod.VIN_BLE.name, addedAtMs = old))
            repo.addVehicle(SavedVehicle("LRW3E7EK0NC000003", "옛 모델3", VehicleLinkMethod.TESLA_OAUTH.name, addedAtMs = System.currentTimeMillis()))

            assertEquals("모델Y", c.switchVehicle("7SDKNRRF8TN374632")?.nickname)
            assertEquals("7SDKNRRF8TN374632", repo.awaitProfile().vin)
            // An unknown VIN returns null.
            assertNull(c.switchVehicle("XXXXXXXXXXXXXXXXX"))

            // Not linked to a Tesla account yet: only the car unseen for 60+ days is asked about.
            c.runVehicleCheck()
            assertEquals("7SDKNRRF8TN374632" to VehicleCheckReason.NOT_SEEN_LONG, c.vehicleCheck.value?.let { it.vehicle.vin to it.reason })
            c.resolveVehicleCheck(VehicleCheckAction.STILL_DRIVING)
            assertNull(c.vehicleCheck.value)
            c.runVehicleCheck()
            // Once it is answered as still driving, the same car is not asked about again.
            assertNull(c.vehicleCheck.value)

            // Linked account that no longer has the old Model 3.
            URL(nas.baseUrl + "/oauth/authorize").readText()
            c.runVehicleCheck()
            assertEquals("LRW3E7EK0NC000003" to VehicleCheckReason.MISSING_FROM_TESLA, c.vehicleCheck.value?.let { it.vehicle.vin to it.reason })
            c.resolveVehicleCheck(VehicleCheckAction.KEEP_RECORDS)
            // KEEP_RECORDS archives the car but leaves it in the garage.
            assertTrue(repo.awaitProfile().garage.single { it.vin == "LRW3E7EK0NC000003" }.archived)

            c.switchVehicle("LRW3E7EK0NC000003")
            repo.updateVehicle("LRW3E7EK0NC000003") { it.copy(archived = false) }
            c.runVehicleCheck()
            // The car is made active and unarchived first, so DELETE removes the active car.
            c.resolveVehicleCheck(VehicleCheckAction.DELETE)
            val profile = repo.awaitProfile()
            assertEquals(listOf("5YJ3E1EA7RF000001", "7SDKNRRF8TN374632"), profile.garage.map { it.vin })
            // With the active car deleted, the profile moves to another car and stays paired, and
            // the remaining cars keep their order.
            assertTrue(profile.vin != "LRW3E7EK0NC000003" && profile.isPaired)
        }
    }
}
