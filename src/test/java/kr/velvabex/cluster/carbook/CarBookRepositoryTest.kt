package kr.velvabex.cluster.carbook

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CarBookRepositoryTest {
    private fun repo() = CarBookRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun hiPassCsvImportShowsTollsWithMonthTotalAndSkipsDuplicates() {
        val csv = """
            이용일자,시간,입구,출구,통행료
            2026-03-02,08:10,서울TG,수원IC,"1,800원"
            2026.03.05,18:40,,판교IC,1200
            2026-03-06,09:00,서울TG,서울TG,0
        """.trimIndent()
        val repo = repo()
        val items = HiPassCsvParser.parseBytes(csv.toByteArray())
        assertEquals(2 to 0, repo.importHiPassItems(items))
        assertEquals(0 to 2, repo.importHiPassItems(items))
        val tolls = repo.state.value.expenses
        assertEquals(listOf("하이패스 (판교IC)", "하이패스 (서울TG → 수원IC)"), tolls.map { it.title })
        assertEquals(3000L, repo.state.value.monthSummary(2026, 3, 0.0).tollCostWon)
    }

    @Test
    fun telemetryChargingSessionIsLoggedWithResolvedUnitPrice() {
        val repo = repo()
        val t0 = LocalDateTime.of(2026, 3, 2, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        repo.onVehicleTelemetry(t0, 12000, 40, true, 100, 1.0, ChargeType.DC_FAST, 37.5, 127.0)
        repo.onVehicleTelemetry(t0 + 1_800_000, 12000, 80, true, 90, 30.0, null, 37.5, 127.0)
        repo.onVehicleTelemetry(t0 + 1_860_000, 12000, 80, false, 0, 30.0, null, 37.5, 127.0)
        val r = repo.state.value.chargingRecords.single()
        assertEquals(RecordSource.BLE_AUTO, r.source)
        assertEquals(347, r.unitPriceWon)
        assertEquals(10410L, r.costWon)
        assertEquals(40 to 80, r.startBatteryPct to r.endBatteryPct)
        // the car keeps reporting the last session's energy: no second record
        repo.onVehicleTelemetry(t0 + 1_900_000, 12000, 80, true, 7, 30.0, null, 37.5, 127.0)
        repo.onVehicleTelemetry(t0 + 1_960_000, 12000, 80, false, 0, 30.0, null, 37.5, 127.0)
        assertEquals(1, repo.state.value.chargingRecords.size)
    }
}
