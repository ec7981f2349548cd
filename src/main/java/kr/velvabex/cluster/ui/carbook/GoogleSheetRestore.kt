package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.carbook.GoogleDriveSheetsSync
import kr.velvabex.cluster.carbook.GoogleSheetRestoreResult

// Google Sheets 불러오기
internal suspend fun restoreGoogleSheet(token: String, sheetId: String): GoogleSheetRestoreResult =
    GoogleDriveSheetsSync.restoreFromGoogleSheets(token, sheetId)
