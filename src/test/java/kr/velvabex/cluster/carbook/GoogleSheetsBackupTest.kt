/*
 * Round-trips a car book through the Google Sheets sync against a local API server started by
 * StubServer, then through the repository's restore. It checks that a second upload reuses the
 * spreadsheet and that the restored state matches the uploaded one apart from its backup metadata.
 * It also checks that restoring through the repository replaces the stored book.
 */
package kr.velvabex.cluster.carbook

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GoogleSheetsBackupTest {
    @Test
    fun backupWrittenToSheetsRestoresTheSameBook() = StubServer("google_sheets_server.py").use { stub ->
        GoogleDriveSheetsSync.apiBaseUrlOverride = stub.baseUrl
        val state = CarBookState(
            chargingRecords = listOf(ChargingRecord(1L, 1_000L, 2_000L, "채비 강남", energyAddedKwh = 30.5, costWon = 11_000L)),
            expenses = listOf(ExpenseRecord(2L, 3_000L, ExpenseCategory.TOLL, "하이패스 (서울TG)", 1_800L)),
            currentOdometerKm = 12_345,
        )
        // Restoring before any upload fails, because no spreadsheet exists yet.
        assertFalse(GoogleDriveSheetsSync.restoreFromGoogleSheets("token").success)
        val up = GoogleDriveSheetsSync.uploadToGoogleSheets("token", state, emptyList())
        assertTrue(up.message, up.success)
        // a second upload finds the same spreadsheet by its title
        assertEquals(up.spreadsheetId, GoogleDriveSheetsSync.uploadToGoogleSheets("token", state, emptyList()).spreadsheetId)
        val back = GoogleDriveSheetsSync.restoreFromGoogleSheets("token", up.spreadsheetId)
        assertTrue(back.message, back.success)
        // The restored state equals the uploaded one except for googleBackup, which restore fills
        // with the spreadsheet id.
        assertEquals(state.copy(googleBackup = back.restoredState!!.googleBackup), back.restoredState)
        assertEquals(up.spreadsheetId, back.restoredState!!.googleBackup.spreadsheetId)
        // The car book page's restore replaces the book through the repository, which keeps it.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val repo = CarBookRepository(app)
        // This record must vanish, because restoreFromBackup replaces the book rather than merging
        // into it.
        repo.addExpense(ExpenseRecord(9L, 9_000L, ExpenseCategory.PARKING, "복원 전 기록", 500L))
        repo.restoreFromBackup(back.restoredState!!)
        assertEquals(state.expenses, repo.state.value.expenses)
        // A new repository on the same context reads the restored records, so the restore reached
        // storage.
        assertEquals(state.chargingRecords, CarBookRepository(app).state.value.chargingRecords)
        GoogleDriveSheetsSync.apiBaseUrlOverride = ""
    }
}
