/*
 * Exercises CarBookRepository under Robolectric through its state flow. Areas covered are CSV toll
 * import, charge sessions inferred from telemetry, payment notifications, imported charge logs,
 * per-vehicle books and monthly fixed expenses. Each test builds its own repository on the
 * application context.
 */
package kr.velvabex.cluster.carbook

import androidx.test.core.app.ApplicationProvider
import kr.velvabex.cluster.vehicle.TeslaMateChargeEntry
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CarBookRepositoryTest {
    private fun repo() = CarBookRepository(ApplicationProvider.getApplicationContext())
    /**
     * Epoch milliseconds for a day, hour and minute of one fixed month in the system zone. Parser
     * results compared against it must therefore use the same zone.
     */
    private fun ms(d: Int, h: Int, m: Int = 0) = LocalDateTime.of(2026, 3, d, h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun hiPassCsvImportShowsTollsWithMonthTotalAndSkipsDuplicates() {
        // The three rows cover a quoted amount with a thousands comma and a won suffix, a dotted
        // date with an empty entry gate, and a zero toll.
        val csv = """
            이용일자,시간,입구,출구,통행료
            2026-03-02,08:10,서울TG,수원IC,"1,800원"
            2026.03.05,18:40,,판교IC,1200
            2026-03-06,09:00,서울TG,서울TG,0
        """.trimIndent()
        val repo = repo()
        val items = HiPassCsvParser.parseBytes(csv.toByteArray())
        // Pairs read as added to skipped. The zero-toll row is not booked, so 2 are added, and
        // re-importing the same items skips both.
        assertEquals(2 to 0, repo.importHiPassItems(items))
        assertEquals(0 to 2, repo.importHiPassItems(items))
        val tolls = repo.state.value.expenses
        // A title shows entry → exit, or only the exit when the entry is blank. The day-5 toll
        // lists before the day-2 one.
        assertEquals(listOf("하이패스 (판교IC)", "하이패스 (서울TG → 수원IC)"), tolls.map { it.title })
        // The month total is 1,800 + 1,200 = 3,000 won.
        assertEquals(3000L, repo.state.value.monthSummary(2026, 3, 0.0).tollCostWon)
    }

    @Test
    fun hiPassCsvWithTheDateTimeColumnAfterANumberColumnIsRead() {
        // The date and time share one cell after a number column, yet they still yield day 2 at
        // 08:10 with 1,800 won.
        val items = HiPassCsvParser.parseText("번호,통행일시,출구,통행료\n1,2026-03-02 08:10,수원IC,1800")
        assertEquals(listOf(ms(2, 8, 10) to 1800L), items.map { it.dateEpochMs to it.amountWon })
    }

    @Test
    fun telemetryChargingSessionIsLoggedWithResolvedUnitPrice() {
        val repo = repo()
        val t0 = LocalDateTime.of(2026, 3, 2, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Three samples half an hour and a minute apart. The battery goes 40 → 80 while the
        // boolean is true, and the third sample, with false, closes the session.
        repo.onVehicleTelemetry(t0, 12000, 40, true, 100, 1.0, ChargeType.DC_FAST, 37.5, 127.0)
        repo.onVehicleTelemetry(t0 + 1_800_000, 12000, 80, true, 90, 30.0, null, 37.5, 127.0)
        repo.onVehicleTelemetry(t0 + 1_860_000, 12000, 80, false, 0, 30.0, null, 37.5, 127.0)
        val r = repo.state.value.chargingRecords.single()
        assertEquals(RecordSource.BLE_AUTO, r.source)
        // The cost comes from the resolved unit price: 347 × 30.0 = 10,410 won.
        assertEquals(347, r.unitPriceWon)
        assertEquals(10410L, r.costWon)
        assertEquals(40 to 80, r.startBatteryPct to r.endBatteryPct)
        // the car keeps reporting the last session's energy: no second record
        repo.onVehicleTelemetry(t0 + 1_900_000, 12000, 80, true, 7, 30.0, null, 37.5, 127.0)
        repo.onVehicleTelemetry(t0 + 1_960_000, 12000, 80, false, 0, 30.0, null, 37.5, 127.0)
        assertEquals(1, repo.state.value.chargingRecords.size)
    }

    @Test
    fun paymentNotificationsSettleTheChargeAndBookTheToll() {
        val repo = repo()
        repo.addChargingRecord(ChargingRecord(ms(2, 10), ms(2, 9), ms(2, 10), "급속 충전소", energyAddedKwh = 30.0, costWon = 10410L, source = RecordSource.BLE_AUTO))
        // A card approval of 12,000 won for a fast charge, 20 minutes after the logged session
        // ends.
        val charge = PaymentNotificationParser.parse("kr.co.samsungcard.mpocket", "삼성카드 승인", "채비 급속충전 12,000원 일시불", ms(2, 10, 20))!!
        // The payment overrides the estimate: 12,000 won over 30.0 kWh gives 400 won per kWh, and
        // the memo marks it as an actual payment.
        repo.onPaymentNotification(charge)
        val toll = PaymentNotificationParser.parse("com.kakaopay.app", "결제", "한국도로공사 서울TG 통행료 1,800원", ms(2, 18))!!
        repo.onPaymentNotification(toll)
        // The same toll notification delivered twice books a single expense.
        repo.onPaymentNotification(toll)
        val r = repo.state.value.chargingRecords.single()
        assertEquals(12000L to 400, r.costWon to r.unitPriceWon)
        assertTrue(r.memo.contains("실결제"))
        assertEquals(listOf("하이패스 (서울TG)" to 1800L), repo.state.value.expenses.map { it.title to it.amountWon })
        // A cancellation notification parses to null, so nothing is booked.
        assertEquals(null, PaymentNotificationParser.parse("com.kakaopay.app", "결제 취소", "채비 충전 12,000원", ms(2, 19)))
    }

    @Test
    fun teslaMateImportEnrichesTheLoggedSessionAndAddsTheRest() {
        val repo = repo()
        // An automatically logged slow session on day 3 from 07:00 to 08:00. Imported entry 7
        // (07:05–08:05) matches it and fills it in.
        repo.addChargingRecord(ChargingRecord(ms(3, 8), ms(3, 7), ms(3, 8), "완속 충전소", chargeType = ChargeType.AC_SLOW, source = RecordSource.BLE_AUTO))
        val charges = listOf(
            TeslaMateChargeEntry(7, ms(3, 7, 5), ms(3, 8, 5), "우리집", 20.0, 0, 60, 50, 80, 15000, 37.5, 127.0),
            TeslaMateChargeEntry(8, ms(4, 12), ms(4, 12, 30), "슈퍼차저 하남", 35.0, 12950, 30, 20, 70, 15100, 37.5, 127.2),
        )
        val first = repo.importTeslaMateCharges(charges)
        // Entry 7 enriches the logged session and entry 8 is added. Importing the same list again
        // skips both.
        assertEquals(CarBookRepository.TeslaMateImportSummary(added = 1, enriched = 1, skipped = 0), first)
        assertEquals(CarBookRepository.TeslaMateImportSummary(added = 0, enriched = 0, skipped = 2), repo.importTeslaMateCharges(charges))
        // Records come newest first: the day-4 session, then the day-3 one.
        val (sc, home) = repo.state.value.chargingRecords
        assertEquals(ChargeType.SUPERCHARGER to 12950L, sc.chargeType to sc.costWon)
        // The enriched record takes its station name, energy and odometer from entry 7.
        assertEquals(listOf<Any?>("우리집", 20.0, 15000), listOf(home.stationName, home.energyAddedKwh, home.odometerKm))
    }

    @Test
    fun eachVehicleKeepsItsOwnBookAndSharesTheSettings() {
        val repo = repo()
        // Expenses are kept per VIN, while the payment-notification package set belongs to shared
        // settings and shows for every vehicle.
        repo.selectVehicle("5YJ3E7EA1KF000001")
        repo.addExpense(ExpenseRecord(1L, ms(2, 9), ExpenseCategory.WASH, "세차", 10000L))
        repo.togglePaymentNotificationPackage("com.chaevi.app")
        repo.selectVehicle("LRW3E7FS2PC000002")
        assertEquals(emptyList<ExpenseRecord>(), repo.state.value.expenses)
        assertEquals(setOf("com.chaevi.app"), repo.state.value.paymentNotificationPackages)
        repo.selectVehicle("5YJ3E7EA1KF000001")
        assertEquals(listOf("세차"), repo.state.value.expenses.map { it.title })
        // Another VIN is selected before deleteVehicleData, and selecting the deleted VIN again
        // afterwards yields an empty book.
        repo.selectVehicle("NONE")
        repo.deleteVehicleData("5YJ3E7EA1KF000001")
        repo.selectVehicle("5YJ3E7EA1KF000001")
        assertEquals(emptyList<ExpenseRecord>(), repo.state.value.expenses)
    }

    @Test
    fun maintenanceAndDueMonthlyExpensesAndInstallmentRoundsAreBookedOnce() {
        val repo = repo()
        val fixed = listOf(
            MonthlyFixedExpense(id = "sub", name = "프리미엄 커넥티비티", amountWon = 9900L, billingDay = 5),
            MonthlyFixedExpense(id = "loan", name = "할부", category = ExpenseCategory.INSTALLMENT, amountWon = 500000L, billingDay = 25, startYm = "2026-01", totalMonths = 36),
        )
        // The state is seeded directly with two fixed expenses: 9,900 won billed on the 5th, and a
        // 36-round installment billed on the 25th that starts two months before the test month.
        repo._state.value = CarBookState(monthlyFixedExpenses = fixed)
        repo.addMaintenanceRecord(MaintenanceRecord(7L, ms(8, 10), "wiper_blade", "와이퍼 교체", 30000L, odometerKm = 15000))
        // Day 10 books only the subscription. Day 26 books installment round 3, since the start
        // month counts as round 1. Day 27 books nothing, because round 3 is already paid.
        repo.applyDueMonthlyExpense(ms(10, 12))
        repo.applyDueMonthlyExpense(ms(26, 12))
        repo.applyDueMonthlyExpense(ms(27, 12))
        // Newest first: the installment, then the day-8 maintenance, with the subscription after
        // it.
        assertEquals(listOf("할부 (3/36회)", "와이퍼 교체", "프리미엄 커넥티비티"), repo.state.value.expenses.map { it.title })
        // A maintenance record also moves the matching consumable's last-changed odometer to
        // 15,000 km.
        assertEquals(15000, repo.state.value.consumables.first { it.id == "wiper_blade" }.lastChangedOdoKm)
        // Only round 3 is recorded as paid, which shows the repeated day-27 call did not book it
        // again.
        assertEquals(setOf(3), repo.state.value.monthlyFixedExpenses[1].paidRounds)
    }
}
