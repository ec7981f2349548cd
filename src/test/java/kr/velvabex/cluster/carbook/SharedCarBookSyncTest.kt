/*
 * Syncs a shared car book by VIN with a backend. Two repositories must merge their records through
 * it, and a record added while the book is uploading must survive the sync. Through AppContainer,
 * the book must also follow the selected vehicle and be deleted along with a removed one.
 * Asynchronous container wiring is observed by polling with timeouts.
 */
package kr.velvabex.cluster.carbook

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.SavedVehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SharedCarBookSyncTest {
    @Test
    fun twoPhonesSharingOneCarEndWithBothRecords() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val phoneA = CarBookRepository(ApplicationProvider.getApplicationContext())
            val phoneB = CarBookRepository(ApplicationProvider.getApplicationContext())
            val vin = "5YJ3E7EA1KF000001"
            phoneA.addChargingRecord(ChargingRecord(1L, 1_000L, 2_000L, "채비 강남", costWon = 9000L))
            // Phone A uploads its charge. Phone B, syncing without a token, sends its parking
            // expense and picks up A's charge. A's second sync then brings B's expense back.
            assertTrue(phoneA.syncSharedCarBookWithNas(nas.baseUrl, vin, "token"))
            phoneB.addExpense(ExpenseRecord(2L, 3_000L, ExpenseCategory.PARKING, "주차", 3000L))
            assertTrue(phoneB.syncSharedCarBookWithNas(nas.baseUrl, vin, null))
            assertTrue(phoneA.syncSharedCarBookWithNas(nas.baseUrl, vin, "token"))
            for (phone in listOf(phoneA, phoneB)) {
                assertEquals(listOf("채비 강남"), phone.state.value.chargingRecords.map { it.stationName })
                assertEquals(listOf("주차"), phone.state.value.expenses.map { it.title })
            }
            // A loopback port-1 URL makes the sync return false rather than throw.
            assertEquals(false, phoneA.syncSharedCarBookWithNas("http://127.0.0.1:1", vin, null))
        }
    }

    @Test
    fun aRecordAddedWhileTheBookIsSentStays() = runBlocking {
        val phone = CarBookRepository(ApplicationProvider.getApplicationContext())
        phone.addChargingRecord(ChargingRecord(1L, 1_000L, 2_000L, "A 급속", costWon = 9000L))
        // a backend with no shared book yet, during whose PUT the phone logs another charge
        val nas = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Any request other than PUT gets 404, so the phone finds no shared book. During the
            // PUT itself, the handler adds record B to the phone.
            createContext("/") { ex ->
                if (ex.requestMethod == "PUT") phone.addChargingRecord(ChargingRecord(2L, 3_000L, 4_000L, "B 완속", costWon = 3000L))
                ex.sendResponseHeaders(if (ex.requestMethod == "PUT") 200 else 404, -1)
                ex.close()
            }
            start()
        }
        try {
            // The sync must succeed and keep B, although B was added after the upload began.
            assertTrue(phone.syncSharedCarBookWithNas("http://127.0.0.1:${nas.address.port}", "5YJ3E7EA1KF000001", null))
        } finally { nas.stop(0) }
        // B has the later timestamps, so it lists first.
        assertEquals(listOf("B 완속", "A 급속"), phone.state.value.chargingRecords.map { it.stationName })
    }

    @Test
    fun theBookFollowsTheSelectedCarAndGoesWithADeletedOne() = runBlocking {
        // A full AppContainer, so vehicle switches reach the book through the container's own
        // wiring.
        val c = AppContainer(ApplicationProvider.getApplicationContext())
        val book = c.carBookRepository
        // Polls every 20 ms and fails with a timeout after 5 s.
        suspend fun until(cond: () -> Boolean) = withTimeout(5_000) { while (!cond()) delay(20) }
        val (old, new) = "5YJ3E7EA1KF000001" to "LRW3E7FS2PC000002"
        c.vehicleRepository.resetPairing()
        // old was seen just now. new was added and last seen at 1 ms, which makes it the
        // long-unseen car that the vehicle check later offers for deletion.
        c.vehicleRepository.addVehicle(SavedVehicle(old, lastSeenAtMs = System.currentTimeMillis()))
        c.vehicleRepository.addVehicle(SavedVehicle(new, addedAtMs = 1L, lastSeenAtMs = 1L))
        c.vehicleRepository.switchTo(new)
        until { c.vehicleRepository.profile.value.vin == new }
        // The pause lets the book follow the switch to new before the expense is added, so the
        // expense lands in new's book.
        delay(200)
        book.addExpense(ExpenseRecord(1L, 1_000L, ExpenseCategory.WASH, "세차", 10_000L))
        c.vehicleRepository.switchTo(old)
        // The expense disappears with old selected and returns with new, so it was stored under
        // new's VIN.
        until { book.state.value.expenses.isEmpty() }
        c.vehicleRepository.switchTo(new)
        until { book.state.value.expenses.size == 1 }
        // the car not seen for 60 days is offered for deletion, and its book goes with it
        c.runVehicleCheck()
        // Deleting the stale car switches the profile back to old and removes new's book.
        // Selecting new on the book directly then shows no expenses.
        c.resolveVehicleCheck(AppContainer.VehicleCheckAction.DELETE)
        until { c.vehicleRepository.profile.value.vin == old }
        book.selectVehicle(new)
        assertEquals(emptyList<ExpenseRecord>(), book.state.value.expenses)
        // the vehicle store outlives this test in the process
        c.vehicleRepository.resetPairing()
    }
}
