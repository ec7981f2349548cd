/*
 * Syncs a car-book state and a trip list to a Google Sheets spreadsheet through the Drive and
 * Sheets REST APIs, and restores the state from it. Both entry points find the spreadsheet the
 * same way. They first use a caller-supplied id that still exists, then the first untrashed
 * spreadsheet with the fixed title, and on upload only they create a new one. Upload builds three
 * payloads in buildSafeBatchPayloads. It writes the raw JSON backup tab, then the readable tabs,
 * then clears rows left over from earlier, longer syncs. Restore reads the backup tab back and
 * decodes it, and every request blocks the calling thread.
 */
package kr.velvabex.cluster.carbook

import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kr.velvabex.cluster.trip.TripRecord
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-user state: the access token and spreadsheet id are passed into every call, and
 * only the HTTP client and JSON codec are shared.
 */
object GoogleDriveSheetsSync {

    /**
     * The same title is used both to search and to create, so changing it means spreadsheets made
     * earlier are no longer found by name.
     */
    private const val SPREADSHEET_TITLE = "내편_차계부"

    /** OAuth 동의 요청에 쓰는 Drive scope. 이 앱이 만든 파일에만 접근한다. */
    const val DRIVE_FILE_SCOPE: String = "https://www.googleapis.com/auth/drive.file"

    /* 원본 복구용 시트 _백업원본 은 숨김 시트로 만들어진다 */
    private val SHEET_TABS = listOf(
        "주행기록",
        "충전기록",
        "지출내역",
        "정비이력",
        "소모품_보험",
        "_백업원본"
    )
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /** Drive/Sheets 요청을 보낼 다른 서버 (예: 로컬 대역 서버 http://127.0.0.1:8766). 비어 있으면 Google. */
    @Volatile var apiBaseUrlOverride: String = ""

    /** 알 수 없는 키는 무시하고 기본값도 인코딩하는 Json 인스턴스 */
    private val jsonCodec = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * One client is reused for every request; each call may wait 15 s to connect and 25 s per read
     * or write, and an upload makes several calls in sequence.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val req = chain.request()
            val base = apiBaseUrlOverride.toHttpUrlOrNull() ?: return@addInterceptor chain.proceed(req)
            chain.proceed(req.newBuilder().url(req.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()).build())
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /** 원격 스프레드시트 존재 여부를 빠르게 점검한다(삭제/휴지통 이동 시 false). */
    private fun verifySpreadsheetExists(accessToken: String, id: String): Boolean {
        // Only id and trashed are requested; a spreadsheet in the trash still answers with
        // success, so the trashed flag has to be checked as well.
        val req = Request.Builder()
            .url("https://www.googleapis.com/drive/v3/files/$id?fields=id,trashed")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        // Network errors and malformed JSON also become false, so the caller falls back to
        // searching by name instead of failing.
        return runCatching {
            // Any non-2xx status, such as 401 for an expired token, yields false; a missing
            // trashed field counts as not trashed.
            client.newCall(req).execute().use { if (!it.isSuccessful) false
                else !JSONObject(it.body?.string().orEmpty()).optBoolean("trashed", false) }
        }.getOrDefault(false)
    }

    /** Drive 에서 휴지통에 없는 "내편_차계부" 스프레드시트를 찾는다. */
    private fun findExistingSpreadsheetId(accessToken: String): String? {
        // Matches the exact title and the spreadsheet MIME type and excludes trashed files; the
        // whole query is URL-encoded as one parameter.
        val q = URLEncoder.encode(
            "name='$SPREADSHEET_TITLE' and " +
                "mimeType='application/vnd.google-apps.spreadsheet' and trashed=false",
            "UTF-8"
        )
        // With pageSize=1, when several spreadsheets share the title, whichever Drive lists first
        // is used.
        val req = Request.Builder()
            .url("https://www.googleapis.com/drive/v3/files?q=$q&fields=files(id,name)&pageSize=1")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        // Not wrapped in runCatching, so network exceptions propagate to the caller's runCatching,
        // while an unsuccessful status returns null.
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            // An empty files array or a blank id also gives null, which on upload leads to
            // creating a new spreadsheet.
            val files = JSONObject(resp.body?.string().orEmpty()).optJSONArray("files") ?: return null
            files.optJSONObject(0)?.optString("id")?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Never throws: every failure comes back as ok=false with a message, and success carries the
     * resolved id and edit URL so the caller can pass the id back next time.
     */
    fun uploadToGoogleSheets(
        accessToken: String,
        state: CarBookState,
        trips: List<TripRecord>,
        existingSpreadsheetId: String? = null
    ): GoogleSheetSyncResult {
        // Exceptions from any step, including createSpreadsheet's error and JSON parse failures,
        // become an ok=false result in getOrElse below.
        return runCatching {
            // 1순위: 호출자가 넘긴 id (검증 통과분)
            // 2순위: Drive 에서 같은 이름의 스프레드시트 검색
            // 3순위: 신규 생성
            val spreadsheetId = existingSpreadsheetId
                ?.takeIf { it.isNotBlank() && verifySpreadsheetExists(accessToken, it) }
                ?: findExistingSpreadsheetId(accessToken)
                ?: createSpreadsheet(accessToken)

            // Runs before any write because a supplied or found spreadsheet may lack some tabs,
            // and ranges on a missing tab cannot be written.
            ensureTabsExist(accessToken, spreadsheetId)

            // The clear ranges depend on the row counts computed here, so they must come from the
            // same build as the two payloads.
            val (humanReadablePayload, rawBackupPayload, clearPayloadRanges) = buildSafeBatchPayloads(state, trips)

            // The RAW backup is written first; if the readable write after it fails, the backup
            // tab already holds the new state while the readable tabs keep their old rows.
            client.newCall(
                Request.Builder()
                    .url("https://sheets.googleapis.com/v4/spreadsheets/$spreadsheetId/values:batchUpdate")
                    .header("Authorization", "Bearer $accessToken")
                    .post(rawBackupPayload.toString().toRequestBody(JSON_MEDIA))
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // This return leaves uploadToGoogleSheets from inside use, so the response is
                    // closed and later steps are skipped; the error body is cut to 240 characters.
                    return GoogleSheetSyncResult(
                        success = false,
                        message = "구글 시트 원본 백업 기록 실패 (HTTP ${resp.code}): ${resp.body?.string().orEmpty().take(240)}"
                    )
                }
            }

            // USER_ENTERED makes Sheets parse dates and numbers in these cells as if typed, which
            // is why this write is kept apart from the RAW backup.
            client.newCall(
                Request.Builder()
                    .url("https://sheets.googleapis.com/v4/spreadsheets/$spreadsheetId/values:batchUpdate")
                    .header("Authorization", "Bearer $accessToken")
                    .post(humanReadablePayload.toString().toRequestBody(JSON_MEDIA))
                    .build()
            ).execute().use { resp ->
                if (!resp.isSuccessful) {
                    return GoogleSheetSyncResult(
                        success = false,
                        message = "구글 시트 기록 실패 (HTTP ${resp.code}): ${resp.body?.string().orEmpty().take(240)}"
                    )
                }
            }

            // Clearing runs after both writes, so only rows below the new block are removed; e.g.
            // 3 trips give 4 rows and clear '주행기록'!A5:Z2000.
            val clearObj = JSONObject().apply { put("ranges", JSONArray(clearPayloadRanges)) }
            // A failed clear does not change the result, since stale rows do not affect the
            // backup.
            client.newCall(
                Request.Builder()
                    .url("https://sheets.googleapis.com/v4/spreadsheets/$spreadsheetId/values:batchClear")
                    .header("Authorization", "Bearer $accessToken")
                    .post(clearObj.toString().toRequestBody(JSON_MEDIA))
                    .build()
            ).execute().use { /* 클리어 응답은 확인하지 않는다 */ }

            // The counts in the message come from the state just uploaded; trips are not counted.
            GoogleSheetSyncResult(
                success = true,
                spreadsheetId = spreadsheetId,
                spreadsheetUrl = "https://docs.google.com/spreadsheets/d/$spreadsheetId/edit",
                message = "구글 시트 동기화 완료 (충전 ${state.chargingRecords.size}건 · " +
                    "지출 ${state.expenses.size}건 · 정비 ${state.maintenanceRecords.size}건)"
            )
        }.getOrElse { e ->
            GoogleSheetSyncResult(
                success = false,
                spreadsheetId = "",
                spreadsheetUrl = "",
                message = "구글 시트 동기화 오류: ${e.message ?: e.javaClass.simpleName}"
            )
        }
    }

    /**
     * Never creates a spreadsheet: if neither the given id nor the title search finds one, it
     * returns ok=false with a null state.
     */
    fun restoreFromGoogleSheets(
        accessToken: String,
        existingSpreadsheetId: String? = null
    ): GoogleSheetRestoreResult {
        return runCatching {
            val spreadsheetId = existingSpreadsheetId
                ?.takeIf { it.isNotBlank() && verifySpreadsheetExists(accessToken, it) }
                ?: findExistingSpreadsheetId(accessToken)
                ?: return GoogleSheetRestoreResult(
                    success = false,
                    restoredState = null,
                    message = "구글 드라이브에서 '내편_차계부' 백업 시트를 찾을 수 없습니다."
                )

            // Row 1 holds the marker and timestamp written on upload, so reading starts at A2; up
            // to 99 chunk rows are read, about 2,970,000 characters at 30000 per chunk.
            val range = URLEncoder.encode("'_백업원본'!A2:A100", "UTF-8")
            val req = Request.Builder()
                .url("https://sheets.googleapis.com/v4/spreadsheets/$spreadsheetId/values/$range")
                .header("Authorization", "Bearer $accessToken")
                .get()
                .build()

            // The body is read before the status check, and a failing status returns from
            // restoreFromGoogleSheets directly.
            val payload = client.newCall(req).execute().use { resp ->
                val str = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return GoogleSheetRestoreResult(false, null, "구글 시트 읽기 실패 (HTTP ${resp.code})")
                }
                str
            }

            // Sheets leaves out the values key when the range has no data, which ends the restore
            // here.
            val arr = JSONObject(payload).optJSONArray("values") ?: return GoogleSheetRestoreResult(
                success = false,
                restoredState = null,
                message = "복원할 백업 데이터가 비어 있습니다."
            )

            val sb = StringBuilder()
            // Chunks are appended in row order, undoing the split made on upload; rows with no
            // cells are skipped and only column A is used.
            for (i in 0 until arr.length()) {
                val row = arr.optJSONArray(i)
                if (row != null && row.length() > 0) {
                    sb.append(row.optString(0, ""))
                }
            }

            // After trimming, a range that held only whitespace counts as empty.
            val rawJson = sb.toString().trim()
            if (rawJson.isBlank()) {
                return GoogleSheetRestoreResult(
                    success = false,
                    restoredState = null,
                    message = "백업 원본 JSON이 비어 있습니다."
                )
            }

            // Unknown keys are ignored, so a backup with extra fields still decodes; malformed
            // JSON throws and becomes an error result.
            val restored = jsonCodec.decodeFromString(CarBookState.serializer(), rawJson)
            // The stored googleBackup id and URL are replaced with the spreadsheet actually read,
            // because the serialized values date from when the backup was written.
            val mergedState = restored.copy(
                googleBackup = restored.googleBackup.copy(
                    spreadsheetId = spreadsheetId,
                    spreadsheetUrl = "https://docs.google.com/spreadsheets/d/$spreadsheetId/edit"
                )
            )
            GoogleSheetRestoreResult(
                success = true,
                restoredState = mergedState,
                message = "구글 시트에서 복원 완료 (충전 ${restored.chargingRecords.size}건 · " +
                    "지출 ${restored.expenses.size}건 · 정비 ${restored.maintenanceRecords.size}건)"
            )
        }.getOrElse { e ->
            GoogleSheetRestoreResult(
                success = false,
                restoredState = null,
                message = "구글 시트 복원 오류: ${e.message ?: e.javaClass.simpleName}"
            )
        }
    }

    /**
     * Builds the readable payload, the raw backup payload and the clear ranges without any network
     * call; every row list starts with a header row, and the clear ranges count it.
     */
    internal fun buildSafeBatchPayloads(
        state: CarBookState,
        trips: List<TripRecord>
    ): Triple<JSONObject, JSONObject, List<String>> {
        // Times use the device's default time zone, so one record shows different local times on
        // devices set to different zones.
        val dtFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
        val dFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())

        val tripRows = mutableListOf<List<Any?>>()
        tripRows.add(listOf("종료일시", "목적지", "주행거리(km)", "운행시간(분)", "최고속도(km/h)", "시작배터리(%)", "종료배터리(%)"))
        // Trip rows keep the order of trips as passed; a null destination or battery value becomes
        // an empty string, while numeric fields stay numbers.
        trips.forEach { t ->
            tripRows.add(listOf(
                dtFmt.format(Instant.ofEpochMilli(t.endedAtMs)),
                t.destination ?: "",
                t.distanceKm,
                t.durationMin,
                t.maxSpeedKmh,
                t.startBatteryPct?.toString() ?: "",
                t.endBatteryPct?.toString() ?: ""
            ))
        }

        // Odometer is the only nullable column here and turns into an empty cell; labels of the
        // enum-like fields are written instead of their names.
        val chargeRows = mutableListOf<List<Any?>>()
        chargeRows.add(listOf("일시", "구분", "충전소", "사업자", "충전량(kWh)", "단가(원/kWh)", "결제금액(원)", "혼잡·점거수수료(원)", "누적거리(km)", "출처", "메모"))
        state.chargingRecords.forEach { c ->
            chargeRows.add(listOf(
                dtFmt.format(Instant.ofEpochMilli(c.endedAtMs)),
                c.chargeType.label,
                c.stationName,
                c.operatorName,
                c.energyAddedKwh,
                c.unitPriceWon,
                c.costWon,
                c.congestionFeeWon,
                c.odometerKm?.toString() ?: "",
                c.source.label,
                c.memo
            ))
        }

        val expRows = mutableListOf<List<Any?>>()
        expRows.add(listOf("일시", "카테고리", "항목", "금액(원)", "누적거리(km)", "장소", "출처", "메모"))
        state.expenses.forEach { e ->
            expRows.add(listOf(
                dtFmt.format(Instant.ofEpochMilli(e.dateEpochMs)),
                e.category.label,
                e.title,
                e.amountWon,
                e.odometerKm?.toString() ?: "",
                e.place,
                e.source.label,
                e.memo
            ))
        }

        val maintRows = mutableListOf<List<Any?>>()
        maintRows.add(listOf("날짜", "항목", "비용(원)", "누적거리(km)", "정비소", "메모"))
        state.maintenanceRecords.forEach { m ->
            maintRows.add(listOf(
                dFmt.format(Instant.ofEpochMilli(m.dateEpochMs)),
                m.itemName,
                m.costWon,
                m.odometerKm?.toString() ?: "",
                m.shopName,
                m.memo
            ))
        }

        // Mixes record kinds on one tab, told apart by the first column: one insurance row, then a
        // row per consumable, then a row per monthly fixed expense.
        val metaRows = mutableListOf<List<Any?>>()
        metaRows.add(listOf("구분", "항목", "주기/만기", "최근교체/금액", "메모"))
        val policy = state.insurance
        // A blank insurer shows a placeholder, and premium and per-km fee are joined into one text
        // cell.
        metaRows.add(listOf("보험", policy.insurer.ifBlank { "미등록" }, policy.renewalDateIso, "연 ${policy.annualPremiumWon}원 / km당 ${policy.perKmFeeWon}원", policy.policyNote))
        state.consumables.forEach { k ->
            val changeInfo = if (k.lastChangedOdoKm != null) "${k.lastChangedOdoKm}km" else "이력없음"
            metaRows.add(listOf("소모품", k.name, "${k.intervalKm}km / ${k.intervalMonths}개월", changeInfo, k.memo))
        }
        state.monthlyFixedExpenses.forEach { f ->
            metaRows.add(listOf("월정기지출", f.name, "매월 ${f.billingDay}일 (${if(f.enabled) "활성" else "중지"})", "${f.amountWon}원", f.memo))
        }

        // Defaults are encoded too, so restore gets every field back even where it equals its
        // default.
        val rawStateJson = jsonCodec.encodeToString(CarBookState.serializer(), state)
        // Sheets caps a cell at 50,000 characters, so the JSON is split into 30,000-character
        // cells; e.g. 75,000 characters become three cells of 30,000, 30,000 and 15,000 in A2:A4.
        val chunkSize = 30000
        val backupRows = mutableListOf<List<Any?>>()
        // Row 1 carries a format marker and the sync time; restore skips it by reading from A2.
        backupRows.add(listOf("naepyeon_carbook_backup_v1", Instant.now().toString()))
        rawStateJson.chunked(chunkSize).forEach { part -> backupRows.add(listOf(part)) }
        // Blank rows fill the range restore reads (A2:A100), so this one write replaces every older chunk.
        while (backupRows.size < 100) backupRows.add(listOf(""))

        // Every range starts at A1, so the header row and the data overwrite the previous block in
        // place.
        val humanDataArray = JSONArray().apply {
            put(rangeObj("'주행기록'!A1", tripRows))
            put(rangeObj("'충전기록'!A1", chargeRows))
            put(rangeObj("'지출내역'!A1", expRows))
            put(rangeObj("'정비이력'!A1", maintRows))
            put(rangeObj("'소모품_보험'!A1", metaRows))
        }
        val humanReadablePayload = JSONObject().apply {
            put("valueInputOption", "USER_ENTERED")
            put("data", humanDataArray)
        }

        // RAW stores the chunks as plain strings, so Sheets does not read JSON text as numbers,
        // dates or formulas.
        val rawBackupPayload = JSONObject().apply {
            put("valueInputOption", "RAW")
            val backupArray = JSONArray().apply {
                put(rangeObj("'_백업원본'!A1", backupRows))
            }
            put("data", backupArray)
        }

        // 이전 데이터 행이 줄어들었을 때 이전 데이터가 남아 꼬이는 문제를 원천 차단하는 clear 범위
        val clearPayloadRanges = listOf(
            "'주행기록'!A${tripRows.size + 1}:Z2000",
            "'충전기록'!A${chargeRows.size + 1}:Z2000",
            "'지출내역'!A${expRows.size + 1}:Z2000",
            "'정비이력'!A${maintRows.size + 1}:Z2000",
            "'소모품_보험'!A${metaRows.size + 1}:Z2000",
            "'_백업원본'!A${backupRows.size + 1}:Z2000"
        )

        return Triple(humanReadablePayload, rawBackupPayload, clearPayloadRanges)
    }

    /**
     * Merges the readable and backup ranges into one USER_ENTERED payload and drops the clear
     * ranges, so here the backup chunks are parsed as typed input rather than stored raw.
     */
    internal fun buildBatchUpdatePayload(state: CarBookState, trips: List<TripRecord>): JSONObject {
        val (human, backup, _) = buildSafeBatchPayloads(state, trips)
        val mergedArray = JSONArray()
        val d1 = human.optJSONArray("data")
        if (d1 != null) for (i in 0 until d1.length()) mergedArray.put(d1.get(i))
        val d2 = backup.optJSONArray("data")
        if (d2 != null) for (i in 0 until d2.length()) mergedArray.put(d2.get(i))
        return JSONObject().apply {
            put("valueInputOption", "USER_ENTERED")
            put("data", mergedArray)
        }
    }

    /**
     * Turns each row list into a nested JSONArray in the range and values shape the
     * values:batchUpdate data array expects; rows may differ in length.
     */
    private fun rangeObj(range: String, rows: List<List<Any?>>): JSONObject {
        val values = JSONArray()
        rows.forEach { row ->
            val rowArray = JSONArray()
            row.forEach { cell -> rowArray.put(cell) }
            values.put(rowArray)
        }
        return JSONObject().apply {
            put("range", range)
            put("values", values)
        }
    }

    /**
     * Creates the spreadsheet with all tabs at once, the backup tab hidden; a non-2xx reply throws
     * through error, which uploadToGoogleSheets turns into a failure result.
     */
    private fun createSpreadsheet(accessToken: String): String {
        val sheetsArr = JSONArray().apply {
            SHEET_TABS.forEach { title ->
                val propDef = JSONObject().apply {
                    put("title", title)
                    if (title == "_백업원본") put("hidden", true)
                }
                put(JSONObject().put("properties", propDef))
            }
        }
        val payload = JSONObject().apply {
            put("properties", JSONObject().put("title", SPREADSHEET_TITLE))
            put("sheets", sheetsArr)
        }
        client.newCall(
            Request.Builder()
                .url("https://sheets.googleapis.com/v4/spreadsheets")
                .header("Authorization", "Bearer $accessToken")
                .post(payload.toString().toRequestBody(JSON_MEDIA))
                .build()
        ).execute().use { resp ->
            val str = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) error("스프레드시트 생성 실패 (HTTP ${resp.code}): ${str.take(200)}")
            return JSONObject(str).getString("spreadsheetId")
        }
    }

    /**
     * Reads the existing tab titles and adds only the missing ones in one batchUpdate, so on a
     * complete spreadsheet this costs a single GET.
     */
    private fun ensureTabsExist(accessToken: String, spreadsheetId: String) {
        val req = Request.Builder()
            .url("https://sheets.googleapis.com/v4/spreadsheets/$spreadsheetId?fields=sheets.properties.title")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        val existing = mutableSetOf<String>()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return
            val arr = JSONObject(resp.body?.string().orEmpty()).optJSONArray("sheets") ?: return
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i)?.optJSONObject("properties")?.optString("title")
                if (!t.isNullOrBlank()) existing.add(t)
            }
        }
        // Titles are compared exactly, so a renamed tab counts as missing and is added again under
        // its expected name.
        val missing = SHEET_TABS.filter { it !in existing }
        if (missing.isEmpty()) return
        val requests = JSONArray().apply {
            missing.forEach { title ->
                val propDef = JSONObject().apply {
                    put("title", title)
                    if (title == "_백업원본") put("hidden", true)
                }
                put(JSONObject().put("addSheet", JSONObject().put("properties", propDef)))
            }
        }
        val payload = JSONObject().put("requests", requests).toString()
        // The addSheet response is not checked, so this method itself never reports a failure.
        client.newCall(
            Request.Builder()
                .url("https://sheets.googleapis.com/v4/spreadsheets/$spreadsheetId:batchUpdate")
                .header("Authorization", "Bearer $accessToken")
                .post(payload.toRequestBody(JSON_MEDIA))
                .build()
        ).execute().use { }
    }
}
