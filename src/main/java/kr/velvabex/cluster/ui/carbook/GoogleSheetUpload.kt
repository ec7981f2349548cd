package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.carbook.CarBookState
import kr.velvabex.cluster.carbook.GoogleDriveSheetsSync
import kr.velvabex.cluster.carbook.GoogleSheetSyncResult
import kr.velvabex.cluster.trip.TripRecord

// Google Sheets 내보내기
internal suspend fun uploadGoogleSheet(
    token: String,
    curState: CarBookState,
    trips: List<TripRecord>,
    sheetId: String,
): GoogleSheetSyncResult = GoogleDriveSheetsSync.uploadToGoogleSheets(token, curState, trips, sheetId)
