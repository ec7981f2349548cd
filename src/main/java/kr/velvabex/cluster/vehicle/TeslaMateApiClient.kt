/*
 * Reads vehicle, status and charge data from a TeslaMateApi REST server and turns the JSON into
 * TeslaMateCarInfo, TeslaMateSnapshot and TeslaMateChargeEntry values. Each public method switches
 * to Dispatchers.IO and returns a failed Result at once when the base URL is blank. Otherwise it
 * wraps its work in runCatching, so network, auth and JSON errors come back as Result.failure
 * instead of being thrown. Every request goes through getJson, which builds the URL, adds the
 * bearer token and throws on non-2xx responses. parseStatusInto merges a status payload into a
 * base snapshot: fetchQuickStatus passes the previous snapshot, while fetchSnapshot starts from an
 * empty one and adds optional extras. The only state shared across calls is the OkHttpClient.
 */
package kr.velvabex.cluster.vehicle

import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.velvabex.cluster.core.model.Gear

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

/** TeslaMateApi REST 엔드포인트에서 차량·충전 정보를 조회 */
class TeslaMateApiClient {
    /**
     * One client serves every call, so its connection pool is reused. Each blocking request waits
     * up to 6 s to connect and 8 s between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private fun normalizeBaseUrl(raw: String): String {
        val t = raw.trim().trimEnd('/')
        return if (t.startsWith("http://") || t.startsWith("https://")) t else "https://$t"
    }

    /**
     * Blocking call, so it must run off the main thread; every caller wraps it in Dispatchers.IO.
     * Bad HTTP status raises IllegalStateException through error(), and a body that is not a JSON
     * object raises JSONException.
     */
    @Throws(IOException::class, JSONException::class)
    private fun getJson(baseUrl: String, token: String, path: String): JSONObject {
        val url = normalizeBaseUrl(baseUrl) + path
        val clean = token.trim()
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .apply {
                // A token that is blank after trimming sends no Authorization header at all, for
                // servers that run without auth.
                if (clean.isNotEmpty()) header("Authorization", "Bearer $clean")
            }
            .build()
        // use closes the response on every path, including the error() throws below.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Auth failures are checked before the generic status test so the message points at
            // the token rather than the server.
            if (resp.code == 401 || resp.code == 403) error("API 토큰 인증 실패 (HTTP ${resp.code})")
            if (!resp.isSuccessful) error("TeslaMateApi 응답 오류 (HTTP ${resp.code})")
            // An empty 2xx body becomes "" through orEmpty, and JSONObject("") throws, which the
            // callers' runCatching reports as a failure.
            return JSONObject(text)
        }
    }

    /**
     * Lists the cars on the server. A missing data or cars node yields an empty list rather than a
     * failure.
     */
    suspend fun fetchCars(baseUrl: String, token: String): Result<List<TeslaMateCarInfo>> =
        withContext(Dispatchers.IO) {
            // Checked before any request so no call is made with an empty host.
            if (baseUrl.isBlank()) return@withContext Result.failure(
                IllegalArgumentException("TeslaMateApi 주소를 입력해 주세요.")
            )
            runCatching {
                val root = getJson(baseUrl, token, "/api/v1/cars")
                val data = root.optJSONObject("data") ?: return@runCatching emptyList()
                val arr = data.optJSONArray("cars") ?: return@runCatching emptyList()
                buildList {
                    // The index i counts skipped non-object entries too. A third entry with no
                    // car_id therefore gets carId 3 and the name "Tesla #3".
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        val details = item.optJSONObject("car_details")
                        val ext = item.optJSONObject("car_exterior")
                        add(
                            TeslaMateCarInfo(
                                carId = item.optInt("car_id", i + 1),
                                name = item.optString("name", "Tesla #${i + 1}"),
                                vin = details?.optString("vin", "") ?: "",
                                model = details?.optString("model", "") ?: "",
                                exteriorColor = ext?.optString("exterior_color", "") ?: "",
                            )
                        )
                    }
                }
            }
        }

    /**
     * Makes one status request and overlays it on prev, so fields the payload omits keep their
     * earlier values where parseStatusInto allows it.
     */
    suspend fun fetchQuickStatus(baseUrl: String, token: String, carId: Int, prev: TeslaMateSnapshot): Result<TeslaMateSnapshot> =
        withContext(Dispatchers.IO) {
            if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException("주소 미설정"))
            runCatching {
                val statusRoot = getJson(baseUrl, token, "/api/v1/cars/$carId/status")
                parseStatusInto(statusRoot, prev)
            }
        }

    /**
     * Needs data and data.status; a missing one throws. Name, model, trim, colour, wheels,
     * firmware, position, battery, range, odometer, temperatures and tyre pressures fall back to
     * base when absent or out of range. Gear, speed, power, route, geofence, doors, lock, TPMS
     * warning and charging come only from this payload, so they reset to null or false when
     * absent.
     */
    private fun parseStatusInto(
        statusRoot: JSONObject,
        base: TeslaMateSnapshot,
    ): TeslaMateSnapshot {
            val status = statusRoot.optJSONObject("data") ?: error("status data 없음")
            val car = status.optJSONObject("car")
            val st = status.optJSONObject("status") ?: error("status 없음")
            val geo = st.optJSONObject("car_geodata")
            val bat = st.optJSONObject("battery_details")
            val chg = st.optJSONObject("charging_details")
            val ver = st.optJSONObject("car_versions")
            val clim = st.optJSONObject("climate_details")
            val tpms = st.optJSONObject("tpms_details")
            val carStatus = st.optJSONObject("car_status")
            val carDetails = st.optJSONObject("car_details")
            val exterior = st.optJSONObject("car_exterior")
            val driving = st.optJSONObject("driving_details")
            val route = driving?.optJSONObject("active_route")

            // A blank or missing state becomes null rather than an empty string.
            val tmState = st.optString("state").takeIf { it.isNotBlank() }
            val shiftStr = driving?.optString("shift_state", "")?.trim().orEmpty()
            // An explicit shift_state wins, compared without case. With no shift, state "driving"
            // implies D and anything else, including null, gives P: shift "" with state "Driving"
            // yields D.
            val newGear =
                when {
                    shiftStr.equals("D", true) -> Gear.D
                    shiftStr.equals("R", true) -> Gear.R
                    shiftStr.equals("N", true) -> Gear.N
                    shiftStr.equals("P", true) -> Gear.P
                    tmState.equals("driving", true) -> Gear.D
                    else -> Gear.P
                }
            // NaN marks a missing value and negatives are dropped. The speed is truncated toward
            // zero, so 57.9 becomes 57.
            val vSpeed = driving?.optDouble("speed", Double.NaN)?.takeIf { !it.isNaN() && it >= 0 }?.toInt()
            // Int.MIN_VALUE marks a missing value, so 0 and negative power readings are kept.
            val vPwr = driving?.optInt("power", Int.MIN_VALUE)?.takeIf { it != Int.MIN_VALUE }
            // Prefers the nested active_route object and falls back to the flat
            // active_route_destination field.
            val drvDest = route?.optString("destination")?.takeIf { it.isNotBlank() }
                ?: driving?.optString("active_route_destination")?.takeIf { it.isNotBlank() }
            // ETA and distance count only when positive. Energy at arrival counts only in 1..100,
            // so 0 is treated as unknown.
            val drvEta = route?.optDouble("minutes_to_arrival", -1.0)?.takeIf { it > 0 }?.toInt()
            val drvDist = route?.optDouble("distance_to_arrival", -1.0)?.takeIf { it > 0 }
            val drvBat = route?.optInt("energy_at_arrival", -1)?.takeIf { it in 1..100 }
            val routeObj = route?.optJSONObject("location")
            // Takes the first non-NaN value from the nested location, then active_route, then the
            // flat field, and only then maps 0.0 to null. A location.latitude of 0.0 is therefore
            // picked and nulled even when active_route.latitude holds 37.5.
            val drvLat = (routeObj?.optDouble("latitude", Double.NaN)?.takeIf { !it.isNaN() }
                ?: route?.optDouble("latitude", Double.NaN)?.takeIf { !it.isNaN() }
                ?: driving?.optDouble("active_route_latitude", Double.NaN)?.takeIf { !it.isNaN() })
                ?.let { if (it == 0.0) null else it }
            val drvLon = (routeObj?.optDouble("longitude", Double.NaN)?.takeIf { !it.isNaN() }
                ?: route?.optDouble("longitude", Double.NaN)?.takeIf { !it.isNaN() }
                ?: driving?.optDouble("active_route_longitude", Double.NaN)?.takeIf { !it.isNaN() })
                ?.let { if (it == 0.0) null else it }
            // Current position rejects 0.0 directly, and a missing value later falls back to base.
            val curLat = geo?.optDouble("latitude", Double.NaN)?.takeIf { !it.isNaN() && it != 0.0 }
            val curLon = geo?.optDouble("longitude", Double.NaN)?.takeIf { !it.isNaN() && it != 0.0 }
            // Stored in hours and turned into minutes in the copy below.
            val timeToFullChargeH = chg?.optDouble("time_to_full_charge", 0.0) ?: 0.0

            // Comparing with true turns a missing car_status into false.
            val doors = carStatus?.optBoolean("doors_open", false) == true
            val trunk = carStatus?.optBoolean("trunk_open", false) == true
            val frunk = carStatus?.optBoolean("frunk_open", false) == true
            // Joins the open parts with a middle dot and adds the suffix, so doors and frunk give
            // "도어·프렁크 열림". It is null when nothing is open.
            val doorSummary =
                listOfNotNull(
                    if (doors) "도어" else null,
                    if (trunk) "트렁크" else null,
                    if (frunk) "프렁크" else null,
                )
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString("·")
                    ?.plus(" 열림")
            // True if any of the four wheels reports a soft warning. A missing tpms object gives
            // false.
            val tpmsWarning = tpms?.let { t ->
                t.optBoolean("tpms_soft_warning_fl", false) ||
                    t.optBoolean("tpms_soft_warning_fr", false) ||
                    t.optBoolean("tpms_soft_warning_rl", false) ||
                    t.optBoolean("tpms_soft_warning_rr", false)
            } ?: false

            val chargeStateStr = chg?.optString("charging_state")?.takeIf { it.isNotBlank() }
            val chargerPowerRawKw = chg?.optDouble("charger_power", Double.NaN)?.takeIf { !it.isNaN() && it > 0.0 }
            val chargerVoltage = chg?.optInt("charger_voltage", 0)?.takeIf { it > 0 }
            val chargerAmps = chg?.optDouble("charger_actual_current", Double.NaN)?.takeIf { !it.isNaN() && it > 0.0 }
            val chargerPhases = chg?.optInt("charger_phases", 0)?.takeIf { it > 0 }
            // Charging counts as active when the state says "charging", or when there is no state
            // but a positive power reading. State null with 7.2 kW gives true; state "Complete"
            // with 7.2 kW gives false.
            val actuallyCharging = chargeStateStr.equals("charging", true) ||
                (chargeStateStr == null && chargerPowerRawKw != null && chargerPowerRawKw > 0.0)
            // The raw charger readings go to TeslaTelemetryProto.resolveDisplayChargerPowerKw with
            // powerKw null. A null or non-positive result is stored as null.
            val chargerPowerKwRounded = TeslaTelemetryProto.resolveDisplayChargerPowerKw(
                rawChargerPowerKw = chargerPowerRawKw,
                chargerVoltageV = chargerVoltage,
                chargerActualCurrentA = chargerAmps,
                chargerPhases = chargerPhases,
                fastChargerPresent = null,
                isActivelyCharging = actuallyCharging,
            ).takeIf { it != null && it > 0 }

            // The copy always sets connected true, stamps the wall-clock time and clears error.
            // Battery levels must be in 0..100, and range and odometer must be positive and are
            // truncated. Tyre pressures at or below 0.5 count as unset and fall back to base.
            // timeToFullMinutes needs more than 0.01 hours: 1.25 h becomes 75 min.
            return base.copy(
                connected = true,
                carName = car?.optString("car_name")?.takeIf { it.isNotBlank() }
                    ?: st.optString("display_name").takeIf { it.isNotBlank() }
                    ?: base.carName,
                carModelCode = carDetails?.optString("model")?.takeIf { it.isNotBlank() } ?: base.carModelCode,
                trimBadging = carDetails?.optString("trim_badging")?.takeIf { it.isNotBlank() } ?: base.trimBadging,
                exteriorColorCode = exterior?.optString("exterior_color")?.takeIf { it.isNotBlank() } ?: base.exteriorColorCode,
                wheelType = exterior?.optString("wheel_type")?.takeIf { it.isNotBlank() } ?: base.wheelType,
                state = tmState,
                geofence = geo?.optString("geofence")?.takeIf { it.isNotBlank() },
                firmwareVersion = ver?.optString("version")?.takeIf { it.isNotBlank() } ?: base.firmwareVersion,
                gear = newGear,
                speedKmh = vSpeed,
                powerKw = vPwr,
                routeDestination = drvDest,
                routeMinutesToArrival = drvEta,
                routeDistanceKm = drvDist,
                routeArrivalBatteryPct = drvBat,
                routeLat = drvLat,
                routeLon = drvLon,
                currentLat = curLat ?: base.currentLat,
                currentLon = curLon ?: base.currentLon,
                batteryLevel = bat?.optInt("battery_level", -1)?.takeIf { it in 0..100 } ?: base.batteryLevel,
                usableBatteryLevel = bat?.optInt("usable_battery_level", -1)?.takeIf { it in 0..100 }
                    ?: base.usableBatteryLevel,
                ratedRangeKm = bat?.optDouble("rated_battery_range", -1.0)?.takeIf { it > 0 }?.toInt()
                    ?: base.ratedRangeKm,
                odometerKm = st.optDouble("odometer", -1.0).takeIf { it > 0 }?.toInt() ?: base.odometerKm,
                insideTempC = clim?.optDouble("inside_temp", Double.NaN)?.takeIf { !it.isNaN() } ?: base.insideTempC,
                outsideTempC = clim?.optDouble("outside_temp", Double.NaN)?.takeIf { !it.isNaN() } ?: base.outsideTempC,
                tpmsFlBar = tpms?.optDouble("tpms_pressure_fl", Double.NaN)
                    ?.takeIf { !it.isNaN() && it > 0.5 }
                    ?.toFloat() ?: base.tpmsFlBar,
                tpmsFrBar = tpms?.optDouble("tpms_pressure_fr", Double.NaN)
                    ?.takeIf { !it.isNaN() && it > 0.5 }
                    ?.toFloat() ?: base.tpmsFrBar,
                tpmsRlBar = tpms?.optDouble("tpms_pressure_rl", Double.NaN)
                    ?.takeIf { !it.isNaN() && it > 0.5 }
                    ?.toFloat() ?: base.tpmsRlBar,
                tpmsRrBar = tpms?.optDouble("tpms_pressure_rr", Double.NaN)
                    ?.takeIf { !it.isNaN() && it > 0.5 }
                    ?.toFloat() ?: base.tpmsRrBar,
                tpmsWarning = tpmsWarning,
                anyDoorOrTrunkOpen = doors || trunk || frunk,
                openClosuresLabel = doorSummary,
                isUserPresent = carStatus?.optBoolean("is_user_present", false) == true,
                vehicleLocked = carStatus?.optBoolean("locked", false) == true,
                centerDisplayState = carStatus?.optInt("center_display_state", 0) ?: 0,
                chargingState = chargeStateStr,
                chargerPowerKw = chargerPowerKwRounded,
                chargeEnergyAddedKwh = chg?.optDouble("charge_energy_added", 0.0)?.takeIf { it > 0.0 },
                timeToFullMinutes = timeToFullChargeH.takeIf { it > 0.01 }?.let { (it * 60.0).toInt() },
                updatedAtMs = System.currentTimeMillis(),
                errorDetail = null,
            )
    }

    /** 전체 스냅샷: status + battery-health + last drive + monthly charge summary */
    suspend fun fetchSnapshot(baseUrl: String, token: String, carId: Int): Result<TeslaMateSnapshot> =
        withContext(Dispatchers.IO) {
            // Only a status failure fails the whole snapshot. It starts from a fresh
            // TeslaMateSnapshot, so nothing from earlier refreshes is carried over.
            if (baseUrl.isBlank()) return@withContext Result.failure(IllegalArgumentException("주소 미설정"))
            runCatching {
                val statusRoot = getJson(baseUrl, token, "/api/v1/cars/$carId/status")
                var result = parseStatusInto(statusRoot, TeslaMateSnapshot())

                // Battery health (non-fatal)
                val batteryHealth = runCatching {
                    // The inner runCatching turns any error here into null without failing the
                    // snapshot. Only positive percentages are kept.
                    val root = getJson(baseUrl, token, "/api/v1/cars/$carId/battery-health")
                    root.optJSONObject("data")?.optJSONObject("battery_health")
                        ?.optDouble("battery_health_percentage", Double.NaN)
                        ?.takeIf { !it.isNaN() && it > 0.0 }
                }.getOrNull()

                // Last drive stats (non-fatal)
                var lastOdo: Double? = null
                var lastMin: Int? = null
                var lastCons: Double? = null
                // show=1 asks for the latest drive, and the first array entry is used. A duration
                // of 0 is kept, but distance and consumption must be positive. Any failure leaves
                // the values still null.
                runCatching {
                    val root = getJson(baseUrl, token, "/api/v1/cars/$carId/drives?show=1")
                    val drive = root.optJSONObject("data")?.optJSONArray("drives")?.optJSONObject(0)
                    lastOdo = drive?.optJSONObject("odometer_details")
                        ?.optDouble("odometer_distance", Double.NaN)?.takeIf { !it.isNaN() && it > 0.0 }
                    lastMin = drive?.optInt("duration_min", -1)?.takeIf { it >= 0 }
                    lastCons = drive?.optDouble("consumption_net", Double.NaN)?.takeIf { !it.isNaN() && it > 0.0 }
                }

                // Monthly charge summary (non-fatal)
                var monthEnergy: Double? = null
                var monthCost: Int? = null
                runCatching {
                    // The year-month text comes from the device clock in the default time zone,
                    // with Locale.US for ASCII digits. Charges are matched by a text prefix of
                    // start_date, so a date such as "2024-05-03T..." counts when the text is
                    // "2024-05".
                    val ym = SimpleDateFormat("yyyy-MM", Locale.US)
                        .format(Date())
                    // Only the 30 charges that show=30 returns are examined; older ones in the
                    // same month are never fetched.
                    val root = getJson(baseUrl, token, "/api/v1/cars/$carId/charges?show=30")
                    val charges = root.optJSONObject("data")?.optJSONArray("charges")
                    if (charges != null) {
                        var totalE = 0.0; var totalC = 0.0; var count = 0
                        for (i in 0 until charges.length()) {
                            val c = charges.optJSONObject(i) ?: continue
                            val start = c.optString("start_date", "")
                            if (start.startsWith(ym)) {
                                // Negative energy or cost values are clamped to zero before they
                                // are summed.
                                totalE += c.optDouble("charge_energy_added", 0.0).coerceAtLeast(0.0)
                                totalC += c.optDouble("cost", 0.0).coerceAtLeast(0.0)
                                count++
                            }
                        }
                        // With no matching charge both totals stay null rather than 0. The cost is
                        // truncated to Int, so 12345.9 becomes 12345.
                        if (count > 0) { monthEnergy = totalE; monthCost = totalC.toInt() }
                    }
                }

                result.copy(
                    batteryHealthPct = batteryHealth,
                    lastDriveDistanceKm = lastOdo,
                    lastDriveDurationMin = lastMin,
                    lastDriveWhPerKm = lastCons,
                    monthChargeKwh = monthEnergy,
                    monthChargeCost = monthCost,
                )
            }
        }

    /**
     * 전 페이지 순회 후 [TeslaMateChargeEntry] 목록 반환. 페이지 최대 [maxPages] 개 가져옴.
     */
    suspend fun fetchAllCharges(
        baseUrl: String,
        token: String,
        carId: Int,
        maxPages: Int = 10,
    ): Result<List<TeslaMateChargeEntry>> = withContext(Dispatchers.IO) {
        // Returns a failure before any paging starts when no server address is set.
        if (baseUrl.isBlank()) {
            return@withContext Result.failure(
                IllegalArgumentException("TeslaMateApi 주소가 설정되지 않았습니다."),
            )
        }
        // Any failing page fails the whole call, and the entries gathered from earlier pages are
        // dropped.
        runCatching {
            val out = mutableListOf<TeslaMateChargeEntry>()
            // Charge ids already added are skipped, so an entry repeated across overlapping pages
            // appears once. Missing or non-positive ids are skipped too.
            val seen = mutableSetOf<Long>()
            // Pages are 1-based and hold up to 100 entries each, so at most maxPages × 100 charges
            // are read.
            for (page in 1..maxPages) {
                val root = getJson(baseUrl, token, "/api/v1/cars/$carId/charges?page=$page&show=100")
                val data = root.optJSONObject("data") ?: break
                val charges = data.optJSONArray("charges") ?: break
                if (charges.length() == 0) break
                for (j in 0 until charges.length()) {
                    val m = charges.optJSONObject(j) ?: continue
                    val id = m.optLong("charge_id", -1L)
                    if (id <= 0L || !seen.add(id)) continue
                    // A missing or unparseable end uses the start, and a missing start uses the
                    // end. An entry is dropped only when both are missing: start "" with a valid
                    // end gives startMs equal to endMs.
                    val startMs = parseIsoDateMs(m.optString("start_date", ""))
                    val endMsRaw = parseIsoDateMs(m.optString("end_date", "")).takeIf { it > 0L }
                    val endMs = endMsRaw ?: startMs
                    if (endMs <= 0L) continue
                    val startMsSafe = startMs.takeIf { it > 0L } ?: endMs
                    val batteryDetails = m.optJSONObject("battery_details")
                    out.add(
                        TeslaMateChargeEntry(
                            chargeId = id,
                            startedAtMs = startMsSafe,
                            endedAtMs = endMs,
                            address = m.optString("address", "").trim(),
                            energyAddedKwh = m.optDouble("charge_energy_added", 0.0).takeIf { it.isFinite() && it >= 0 } ?: 0.0,
                            costWon = m.optDouble("cost", 0.0).takeIf { it.isFinite() && it >= 0 }?.toLong() ?: 0L,
                            durationMin = m.optInt("duration_min", 0).coerceAtLeast(0),
                            startBatteryPct = batteryDetails?.optInt("start_battery_level", -1)?.takeIf { it in 0..100 },
                            endBatteryPct = batteryDetails?.optInt("end_battery_level", -1)?.takeIf { it in 0..100 },
                            odometerKm = m.optDouble("odometer", Double.NaN).takeIf { it.isFinite() && it > 0.0 }?.toInt(),
                            lat = m.optDouble("latitude", Double.NaN).takeIf { it.isFinite() },
                            lon = m.optDouble("longitude", Double.NaN).takeIf { it.isFinite() },
                        ),
                    )
                }
                // A page shorter than the requested 100 is taken as the last one, which saves an
                // extra request.
                if (charges.length() < 100) break
                if (page == maxPages) break
            }
            out
        }
    }

    /**
     * Tries OffsetDateTime first, then Instant. Anything neither accepts, such as a date-time
     * without an offset, returns 0, which callers treat as missing.
     */
    private fun parseIsoDateMs(raw: String): Long {
        val s = raw.trim()
        if (s.isEmpty()) return 0L
        return runCatching {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        }.recoverCatching {
            Instant.parse(s).toEpochMilli()
        }.getOrDefault(0L)
    }
}
