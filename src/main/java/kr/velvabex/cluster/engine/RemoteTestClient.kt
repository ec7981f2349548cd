/*
 * Polls a server for remote-test state and publishes the latest successful result as a StateFlow.
 * The loop in start() runs on the IO dispatcher and fetches only while isAdminProvider() returns
 * true; otherwise it resets the state and waits. fetchState() does one GET and maps the JSON into
 * RemoteTestState. disableRemoteTest() clears the state locally and posts a reset to the same
 * server. The base URL and bearer token are read fresh for each request.
 */
package kr.velvabex.cluster.engine

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.settings.SettingsRepository
import org.json.JSONObject

/**
 * NAS 서버에서 원격 테스트(Mock) 상태를 주기적으로 가져와 동기화 하는 클라이언트 폴러입니다.
 */
class RemoteTestClient(
    private val settingsRepo: SettingsRepository,
    private val isAdminProvider: () -> Boolean,
    private val tokenProvider: () -> String? = { null },
    private val scope: CoroutineScope,
) {
    // Only this class writes the flow; collectors see it read-only through state.
    private val _state = MutableStateFlow(RemoteTestState())
    val state: StateFlow<RemoteTestState> = _state.asStateFlow()

    // Holds the running loop so that start() can detect that it is already running.
    private var pollJob: Job? = null

    fun start() {
        // A second start() call does nothing while the loop is alive; once the job has finished,
        // for example because the scope was cancelled, start() launches a new one.
        if (pollJob?.isActive == true) return

        pollJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // This is checked on every pass, so a change in admin status takes effect after
                // the current delay ends.
                if (isAdminProvider()) {
                    // Admin 상태일 때만 Polling 수행
                    val settings = settingsRepo.settings.value
                    // A non-null activeBaseUrl always wins; otherwise nasBaseUrl is used unless it
                    // is blank, in which case the fixed fallback is used.
                    val base = settings.activeBaseUrl ?: settings.nasBaseUrl.ifBlank { "https://nas.example" }
                    val baseUrl = base.trimEnd('/')
                    val nextState = fetchState(baseUrl)
                    // A null result, meaning an error or a non-200 reply, keeps the last known
                    // state rather than clearing it.
                    if (nextState != null) {
                        _state.value = nextState
                    }
                    // 활성화 상태면 300ms 폴링, 비활성화면 2초 폴링
                    val delayMs = if (_state.value.enabled) 300L else 2000L
                    delay(delayMs)
                } else {
                    // When the user is not admin, the state is reset to defaults only if it is
                    // currently enabled.
                    if (_state.value.enabled) {
                        _state.value = RemoteTestState()
                    }
                    delay(3000L)
                }
            }
        }
    }

    /** 로컬에서 테스트 중단 의사를 표명 */
    fun disableRemoteTest() {
        // The state is updated before the request so observers see it disabled at once; a later
        // admin poll can replace it with the server's value.
        _state.value = RemoteTestState(enabled = false)

        scope.launch(Dispatchers.IO) {
            val settings = settingsRepo.settings.value
            val base = settings.activeBaseUrl ?: settings.nasBaseUrl.ifBlank { "https://nas.example" }
            val baseUrl = base.trimEnd('/')

            // Base URLs that do not start with "http" are skipped without sending anything.
            if (!baseUrl.startsWith("http")) return@launch

            var conn: HttpURLConnection? = null
            // Reading responseCode is what sends the POST. The response body is ignored, and
            // runCatching swallows any failure.
            runCatching {
                val url = URL("$baseUrl/api/v1/admin/remote-test/reset")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 2000
                connection.readTimeout = 2000
                tokenProvider()?.takeIf { it.isNotBlank() }?.let {
                    connection.setRequestProperty("Authorization", "Bearer $it")
                }
                conn = connection
                conn?.responseCode
            }
            // This runs outside the first runCatching, so the connection is released even if the
            // request threw.
            runCatching { conn?.disconnect() }
        }
    }

    // Returns null for a base URL that does not start with http, for a non-200 status, or for any
    // exception during the request or parsing.
    private fun fetchState(baseUrl: String): RemoteTestState? {
        if (!baseUrl.startsWith("http")) return null
        var conn: HttpURLConnection? = null

        return runCatching {
            val url = URL("$baseUrl/api/v1/admin/remote-test")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 2000
            connection.readTimeout = 2000
            tokenProvider()?.takeIf { it.isNotBlank() }?.let {
                connection.setRequestProperty("Authorization", "Bearer $it")
            }
            conn = connection

            val code = connection.responseCode
            if (code == 200) {
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)

                val gearStr = json.optString("gear", "")
                // Gear names must match exactly; a missing or unknown value falls back to Gear.P.
                val gear = Gear.entries.firstOrNull { it.name == gearStr } ?: Gear.P

                // The scenario is trimmed and uppercased before matching, so " none " becomes
                // "NONE". rawScenario keeps this normalized text even when no entry matches.
                val scenarioStr = json.optString("scenario", "NONE").trim().uppercase()
                val scenario = SimScenario.entries.firstOrNull { it.name == scenarioStr } ?: SimScenario.NONE

                // isNull is true for a missing key as well as a JSON null, and both give null. A
                // non-numeric value becomes NaN and then null, and a negative routeMinutes becomes
                // null. Speed is clamped to 0..220 (250 becomes 220), battery to 0..100, and
                // sectionProgress to 0..1.
                RemoteTestState(
                    enabled = json.optBoolean("enabled", false),
                    mockGpsActive = json.optBoolean("mockGpsActive", false),
                    mockLat = json.optDouble("mockLat", 37.4979),
                    mockLon = json.optDouble("mockLon", 127.0276),
                    mockBearingDeg = json.optDouble("mockBearingDeg", 0.0),
                    destLat = if (json.isNull("destLat")) null else json.optDouble("destLat", Double.NaN).let { if (it.isNaN()) null else it },
                    destLon = if (json.isNull("destLon")) null else json.optDouble("destLon", Double.NaN).let { if (it.isNaN()) null else it },
                    destName = json.optString("destName", ""),
                    routeDistanceKm = if (json.isNull("routeDistanceKm")) null else json.optDouble("routeDistanceKm", Double.NaN).let { if (it.isNaN()) null else it },
                    routeMinutes = if (json.isNull("routeMinutes")) null else json.optInt("routeMinutes", -1).let { if (it < 0) null else it },
                    gear = gear,
                    speedKmh = json.optInt("speedKmh", 0).coerceIn(0, 220),
                    speedLimitKmh = if (json.isNull("speedLimitKmh")) null else json.optInt("speedLimitKmh", 80),
                    powerKw = json.optInt("powerKw", 0),
                    batteryPercent = json.optInt("batteryPercent", 78).coerceIn(0, 100),
                    ignitionOn = json.optBoolean("ignitionOn", true),
                    scenario = scenario,
                    rawScenario = scenarioStr,
                    remainingDistanceM = json.optInt("remainingDistanceM", 380),
                    facilityName = json.optString("facilityName", ""),
                    doorOpenLabel = json.optString("doorOpenLabel", ""),
                    tpmsFlBar = json.optDouble("", 2.68).toFloat(),
                    tpmsFrBar = json.optDouble("", 2.68).toFloat(),
                    tpmsRlBar = json.optDouble("", 2.68).toFloat(),
                    tpmsRrBar = json.optDouble("", 2.68).toFloat(),
                    tpmsWarning = json.optBoolean("tpmsWarning", false),
                    tbtManeuver = json.optString("tbtManeuver", ""),
                    tbtDistanceM = json.optInt("tbtDistanceM", 200),
                    tbtRoadName = json.optString("tbtRoadName", ""),
                    nextTbtManeuver = json.optString("nextTbtManeuver", ""),
                    nextTbtDistanceM = json.optInt("nextTbtDistanceM", 0),
                    tbtLanes = json.optString("tbtLanes", ""),
                    trafficBar = json.optString("trafficBar", ""),
                    weatherWarn = json.optString("weatherWarn", ""),
                    contextAlertType = json.optString("contextAlertType", ""),
                    contextAlertMsg = json.optString("contextAlertMsg", ""),
                    signalState = json.optString("signalState", ""),
                    signalRemainSec = json.optInt("signalRemainSec", 0),
                    weatherFx = json.optString("weatherFx", ""),
                    testVoiceCue = json.optString("testVoiceCue", ""),
                    tpegAlertType = json.optString("tpegAlertType", ""),
                    tpegAlertDistM = json.optInt("tpegAlertDistM", 0),
                    tpegAlertMsg = json.optString("tpegAlertMsg", ""),
                    sectionSpeedActive = json.optBoolean("sectionSpeedActive", false),
                    sectionAvgSpeedKmh = json.optInt("sectionAvgSpeedKmh", 0),
                    sectionRemainM = json.optInt("sectionRemainM", 0),
                    sectionLimitKmh = json.optInt("sectionLimitKmh", 100),
                    sectionProgress = json.optDouble("sectionProgress", 0.0).toFloat().coerceIn(0f, 1f),
                    updatedAt = json.optLong("updatedAt", 0L)
                )
            } else {
                // Any status other than 200 is treated the same as a failed fetch.
                null
            }
        }.getOrNull().also {
            // getOrNull turns any thrown exception into null, and this disconnect runs on both the
            // success path and the failure path.
            runCatching { conn?.disconnect() }
        }
    }
}
