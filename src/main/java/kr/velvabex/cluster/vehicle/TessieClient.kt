/*
 * Fetches the account's active vehicles from the Tessie API on the IO dispatcher and maps each one
 * to a TessieVehicleSummary. Every error, including HTTP and decoding failures, comes back as a
 * Result failure rather than being thrown. One OkHttpClient and one Json instance are reused
 * across calls, and baseUrl can be changed between calls.
 */
package kr.velvabex.cluster.vehicle

import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** Tessie 클라우드 API: API 키로 계정의 활성 차량 목록을 조회한다. [baseUrl] 은 stand-in 서버로 바꿔 가리킬 수 있다. */
class TessieClient(var baseUrl: String = "https://api.tessie.com") {

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * ignoreUnknownKeys lets the response carry fields that the serializable classes don't
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 활성 차량 목록. 주행가능거리는 마일 → km 로 바꾼다. */
    suspend fun fetchVehicles(apiKey: String): Result<List<TessieVehicleSummary>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A blank key fails before any network request is made.
                if (apiKey.isBlank()) error("Tessie API 키를 입력해 주세요.")
                val req = Request.Builder()
                    .url(baseUrl.trimEnd('/') + "/vehicles?only_active=true")
                    .header("Authorization", "Bearer ${apiKey.trim()}")
                    .header("Accept", "application/json")
                    .get()
                    .build()
                // use closes the response on every path. 401 and 403 get their own message before
                // the general non-2xx check.
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (resp.code == 401 || resp.code == 403) error("Tessie API 키 인증 실패 (HTTP ${resp.code})")
                    if (!resp.isSuccessful) error("Tessie 응답 오류 (HTTP ${resp.code})")
                    // Entries with a blank VIN are dropped. VINs are trimmed and uppercased, and
                    // range is converted from miles, so 250.0 mi becomes 402.336, rounded to 402
                    // km.
                    json.decodeFromString(TessieVehiclesResponse.serializer(), text).results
                        .filter { it.vin.isNotBlank() }
                        .map { item ->
                            val charge = item.lastState?.chargeState
                            TessieVehicleSummary(
                                vin = item.vin.trim().uppercase(),
                                displayName = item.lastState?.displayName.orEmpty(),
                                batteryPercent = charge?.batteryLevel,
                                rangeKm = charge?.batteryRange?.let { (it * 1.609344).roundToInt() }
                            )
                        }
                }
            }
        }
}
