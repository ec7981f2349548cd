package kr.velvabex.cluster.ui.carbook

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kr.velvabex.cluster.carbook.ChargeType
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarBookImportTest {
    @Test
    fun superchargerHistoryFromTheBackendShowsAsRecordsOnce() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val c = AppContainer(app)
            c.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
            loadSuperchargerHistory(app, c)
            loadSuperchargerHistory(app, c)
            assertEquals("슈퍼차저 0건 추가 완료 (중복 2건 제외)", ShadowToast.getTextOfLatestToast())
            val book = c.carBookRepository.state.value
            assertEquals(listOf("슈퍼차저 하남", "슈퍼차저 서초"), book.chargingRecords.map { it.stationName })
            assertEquals(26825L, book.monthSummary(2026, 3, 0.0).totalChargeCostWon)
        }
    }

    @Test
    fun teslaMateChargesImportOnceWithTheirCost() = StubServer("vehicle_server.py").use { tm ->
        runBlocking {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val c = AppContainer(app)
            // given to the sheet's state only, so the automatic import stays off
            val settings = mutableStateOf(c.settingsRepo.settings.value.copy(teslaMateEnabled = true, teslaMateBaseUrl = tm.baseUrl, teslaMateCarId = 1))
            val syncing = mutableStateOf(false)
            syncTeslaMateCharges(c, app, syncing, settings, c.carBookRepository, mutableIntStateOf(0))
            assertEquals("TeslaMate 충전 기록 1건 가져오기 완료 (중복 0건 제외)", ShadowToast.getTextOfLatestToast())
            syncTeslaMateCharges(c, app, syncing, settings, c.carBookRepository, mutableIntStateOf(0))
            assertEquals("TeslaMate 충전 기록 0건 가져오기 완료 (중복 1건 제외)", ShadowToast.getTextOfLatestToast())
            val r = c.carBookRepository.state.value.chargingRecords.single()
            assertEquals(listOf<Any?>("강남 슈퍼차저", ChargeType.SUPERCHARGER, 12360L, 12100), listOf(r.stationName, r.chargeType, r.costWon, r.odometerKm))
            assertEquals(false, syncing.value)
        }
    }

    @Test
    fun connectedTeslaMateChargesReachTheBookByThemselves() = StubServer("vehicle_server.py").use { tm ->
        runBlocking {
            val c = AppContainer(ApplicationProvider.getApplicationContext<Application>())
            c.settingsRepo.update { it.copy(teslaMateEnabled = true, teslaMateBaseUrl = tm.baseUrl, teslaMateCarId = 1) }
            withTimeout(15_000) { while (c.carBookRepository.state.value.chargingRecords.isEmpty()) delay(50) }
            assertEquals(listOf("강남 슈퍼차저" to 41.2), c.carBookRepository.state.value.chargingRecords.map { it.stationName to it.energyAddedKwh })
        }
    }
}
