package kr.velvabex.cluster.carbook

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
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
            assertTrue(phoneA.syncSharedCarBookWithNas(nas.baseUrl, vin, "token"))
            phoneB.addExpense(ExpenseRecord(2L, 3_000L, ExpenseCategory.PARKING, "주차", 3000L))
            assertTrue(phoneB.syncSharedCarBookWithNas(nas.baseUrl, vin, null))
            assertTrue(phoneA.syncSharedCarBookWithNas(nas.baseUrl, vin, "token"))
            for (phone in listOf(phoneA, phoneB)) {
                assertEquals(listOf("채비 강남"), phone.state.value.chargingRecords.map { it.stationName })
                assertEquals(listOf("주차"), phone.state.value.expenses.map { it.title })
            }
            assertEquals(false, phoneA.syncSharedCarBookWithNas("http://127.0.0.1:1", vin, null))
        }
    }
}
