/*
 * Exercises the car book page of MainActivity against the StubServer run from nas_server.py, which
 * use closes when each test ends. MainScreens.open navigates to SubPage.CAR_BOOK and container
 * exposes the app's repositories, so each test acts on the page and then reads
 * carBookRepository.state to see what was stored. The backup test also registers WorkManager
 * itself and saves a PNG of the page under target/screens.
 */
package kr.velvabex.cluster.ui.carbook

import android.graphics.Bitmap
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.carbook.ChargingRecord
import kr.velvabex.cluster.carbook.ExpenseCategory
import kr.velvabex.cluster.carbook.MonthlyFixedExpense
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.ui.MainScreens
import kr.velvabex.cluster.ui.SubPage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The car book page opened from the dashboard's bottom bar. */
@RunWith(RobolectricTestRunner::class)
class CarBookScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val screens = MainScreens(compose)

    @Test
    fun aChargeAddedFromThePageShowsInTheLedgerAndTheMonthTotal() = StubServer("nas_server.py").use { nas ->
        screens.open(nas, SubPage.CAR_BOOK)
        val container = screens.container
        compose.onNodeWithText("+ 충전").performClick()
        // hasSetTextAction matches every editable field in tree order: index 0 receives the
        // station name and index 1 the cost, so the test depends on that field order.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("동네 급속")
        fields[1].performTextInput("12300")
        compose.onNodeWithText("저장").performClick()
        // The amount is then expected formatted with a thousands separator, 12300 shown as
        // "12,300원".
        compose.onNodeWithText("충전·지출").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("12,300원").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("⚡ 동네 급속").assertExists()
        // No date was typed, so the charge is expected in the summary for the month YearMonth.now
        // returns.
        val ym = java.time.YearMonth.now()
        assertEquals(12_300L, container.carBookRepository.state.value.monthSummary(ym.year, ym.monthValue, 0.0).totalChargeCostWon)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h1600dp-xxhdpi")
    fun theAutoBackupSwitchSchedulesAndCancelsTheDailyGoogleBackupAndThePageIsSaved() = StubServer("nas_server.py").use { nas ->
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Done before the page opens, so the switch schedules into this instance and the later
        // getInstance call reads the same one back.
        WorkManager.initialize(context, Configuration.Builder().build())
        val container = screens.container
        val now = System.currentTimeMillis()
        // Added straight through the repository before the page opens, so the ledger, and the PNG
        // taken from it, shows one entry; id and all three timestamps reuse now.
        container.carBookRepository.addChargingRecord(ChargingRecord(id = now, startedAtMs = now, endedAtMs = now, stationName = "동네 급속", energyAddedKwh = 30.0, costWon = 12_300L, updatedAtMs = now))
        screens.open(nas, SubPage.CAR_BOOK)
        // The path is relative to the working directory and mkdirs creates it; the NATIVE graphics
        // mode and the tall qualifier let drawToBitmap render real pixels of a long page.
        val file = File(File("target/screens").apply { mkdirs() }, "car-book.png")
        compose.waitForIdle()
        file.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // get blocks on the ListenableFuture, and single in the checks demands exactly one work
        // entry under that unique name.
        fun dailyBackup() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("naepyeon_carbook_gdrive_daily_backup").get()
        // onNode requires the page to hold exactly one toggleable node; performScrollTo first
        // brings it into view.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(true, container.carBookRepository.state.value.googleBackup.autoBackupEnabled)
        assertEquals(WorkInfo.State.ENQUEUED, dailyBackup().single().state)
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertEquals(false, container.carBookRepository.state.value.googleBackup.autoBackupEnabled)
        // A cancelled unique work keeps its entry with state CANCELLED, so single still finds one
        // entry.
        assertEquals(WorkInfo.State.CANCELLED, dailyBackup().single().state)
    }

    @Test
    fun twoRoundsTickedInTheInstallmentScheduleAreBothSaved() = StubServer("nas_server.py").use { nas ->
        screens.open(nas, SubPage.CAR_BOOK)
        val repo = screens.container.carBookRepository
        // Upserted after the page is open, so the row appears through the repository's state; 12
        // rounds of 500,000 make up the 6,000,000 principal.
        repo.upsertMonthlyFixedExpense(MonthlyFixedExpense(id = "loan", name = "차량 할부", category = ExpenseCategory.INSTALLMENT, amountWon = 500_000L, startYm = "2025-01", totalMonths = 12, principalWon = 6_000_000L))
        compose.onNodeWithText("차량 할부").performScrollTo().performClick()
        // hasAnyAncestor(isDialog()) limits the match to the schedule dialog, since "1" or "2"
        // could appear elsewhere; both taps must be kept, giving the set {1, 2}.
        compose.onNode(hasText("1") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("2") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertEquals(setOf(1, 2), repo.state.value.monthlyFixedExpenses.single().paidRounds)
    }
}
