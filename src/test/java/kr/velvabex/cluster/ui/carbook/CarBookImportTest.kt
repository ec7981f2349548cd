package kr.velvabex.cluster.ui.carbook

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.carbook.ChargeType
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.ui.MainScreens
import kr.velvabex.cluster.ui.SubPage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The car book's imports, from the page's web sync sheet (the page opened from the dashboard's bottom bar). */
@RunWith(RobolectricTestRunner::class)
class CarBookImportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val screens = MainScreens(compose)

    @Test
    fun superchargerHistoryFromTheBackendShowsAsRecordsOnce() = StubServer("nas_server.py").use { nas ->
        screens.open(nas, SubPage.CAR_BOOK)
        val c = screens.container
        // The sheet's "슈퍼차저 이력 가져오기" runs this in the page's scope; as below, it runs here on the test's thread.
        val prefs = compose.activity.getSharedPreferences("naepyeon_web_sync_meta", Context.MODE_PRIVATE)
        fun import() = runBlocking { importSuperchargerHistory(mutableStateOf(false), c, c.carBookRepository, prefs, compose.activity, mutableIntStateOf(0)) }
        import()
        assertEquals("슈퍼차저 2건 추가 완료 (중복 0건 제외)", ShadowToast.getTextOfLatestToast())
        import()
        assertEquals("슈퍼차저 0건 추가 완료 (중복 2건 제외)", ShadowToast.getTextOfLatestToast())
        val book = c.carBookRepository.state.value
        assertEquals(listOf("슈퍼차저 하남", "슈퍼차저 서초"), book.chargingRecords.map { it.stationName })
        assertEquals(26825L, book.monthSummary(2026, 3, 0.0).totalChargeCostWon)
    }

    @Test
    fun connectedTeslaMateChargesReachTheBookByThemselvesAndTheSheetAddsThemOnce() = StubServer("nas_server.py").use { nas ->
        StubServer("vehicle_server.py").use { tm ->
            screens.open(nas, SubPage.CAR_BOOK)
            val c = screens.container
            runBlocking { c.settingsRepo.update { it.copy(teslaMateEnabled = true, teslaMateBaseUrl = tm.baseUrl, teslaMateCarId = 1) } }
            compose.waitUntil(15_000) { c.carBookRepository.state.value.chargingRecords.isNotEmpty() }
            // The sheet's "전체 기록 가져오기" runs this in the page's scope; compose's test dispatcher would resume it
            // off the main thread, where no toast can be made, so it runs here on the test's thread.
            val syncing = mutableStateOf(true)
            runBlocking { syncTeslaMateCharges(c, compose.activity, syncing, mutableStateOf(c.settingsRepo.settings.value), c.carBookRepository, mutableIntStateOf(0)) }
            assertEquals("TeslaMate 충전 기록 0건 가져오기 완료 (중복 1건 제외)", ShadowToast.getTextOfLatestToast())
            assertEquals(false, syncing.value)
            val r = c.carBookRepository.state.value.chargingRecords.single()
            assertEquals(
                listOf<Any?>("강남 슈퍼차저", ChargeType.SUPERCHARGER, 12360L, 12100, 41.2),
                listOf(r.stationName, r.chargeType, r.costWon, r.odometerKm, r.energyAddedKwh),
            )
        }
    }
}
