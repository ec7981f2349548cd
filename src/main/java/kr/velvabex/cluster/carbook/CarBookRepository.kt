/*
 * Holds the selected vehicle's car book as a StateFlow and stores each vehicle's book as JSON in
 * shared preferences. It records charging sessions from vehicle telemetry, takes records and
 * expenses from the screens, imports TeslaMate, Supercharger, Hi-Pass and payment data, books due
 * monthly fixed expenses and merges the shared book with the backend.
 */
package kr.velvabex.cluster.carbook

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kr.velvabex.cluster.vehicle.TeslaMateChargeEntry
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps one CarBookState per vehicle. Each change goes through mutate, which publishes the new
 * state on _state and stores it as JSON under the key of the selected vin. Charging sessions are
 * followed in memory from telemetry and become records when charging stops.
 */
class CarBookRepository(
    context: Context,
    private val stationResolver: suspend (Double?, Double?, Boolean) -> ResolvedStationInfo? = { _, _, _ -> null },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** 테슬라 슈퍼차저 과거 충전 이력 한 건. */
    data class TeslaSuperchargerHistoryItem(
        val sessionId: String,
        val siteLocationName: String,
        val startedAtMs: Long,
        val endedAtMs: Long,
        val kwhAdded: Double,
        val totalCostWon: Long,
    )

    /** TeslaMate 가져오기 결과: 신규, 기존 보강, 중복 건수. */
    data class TeslaMateImportSummary(val added: Int, val enriched: Int, val skipped: Int)

    // Accumulates one charging session in memory while telemetry reports charging. It is never
    // stored, so it is lost if the repository is rebuilt mid-charge.
    private class ChargeSession(
        val startedAtMs: Long,
        val startBatteryPct: Int?,
        var endBatteryPct: Int?,
        var maxPowerKw: Int?,
        var energyKwh: Double?,
        var chargeType: ChargeType?,
    )

    // The key "selected_vin" holds the chosen vehicle; "state_" plus a vin holds that vehicle's
    // book.
    private val prefs = context.applicationContext.getSharedPreferences("naepyeon_carbook", Context.MODE_PRIVATE)
    // With ignoreUnknownKeys, stored JSON that carries extra fields still decodes; encodeDefaults
    // writes every field out.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    private var vin: String = prefs.getString("selected_vin", "").orEmpty()
    // Non-null only between the first charging sample and the first non-charging one.
    private var session: ChargeSession? = null

    // Must be initialised before the init block below, because mutate reads _state.
    internal val _state = MutableStateFlow(load(vin))
    val state: StateFlow<CarBookState> = _state.asStateFlow()

    // Books any monthly fixed expense already due as soon as the repository is created.
    init {
        applyDueMonthlyExpense()
    }

    // A missing entry, or JSON that fails to decode, yields an empty CarBookState instead of an
    // error.
    private fun load(v: String): CarBookState = prefs.getString("state_$v", null)
        ?.let { runCatching { json.decodeFromString(CarBookState.serializer(), it) }.getOrNull() }
        ?: CarBookState()

    /** Applies [block] to the state under a lock and stores the result for the selected vehicle. */
    private fun mutate(block: (CarBookState) -> CarBookState) = synchronized(this) {
        // Runs under the same lock as selectVehicle, so the vin used in the storage key matches
        // the state being changed. An unchanged result, by equality, skips both the emit and the
        // write.
        val next = block(_state.value)
        if (next != _state.value) {
            _state.value = next
            prefs.edit().putString("state_$vin", json.encodeToString(CarBookState.serializer(), next)).apply()
        }
    }

    // ── 대표 차량 ──

    fun selectVehicle(vin: String) = synchronized(this) {
        // Selecting the current vehicle again does nothing.
        if (vin == this.vin) return@synchronized
        val prev = _state.value
        this.vin = vin
        // Drops any session in progress so that its charge is not credited to the newly selected
        // vehicle.
        session = null
        prefs.edit().putString("selected_vin", vin).apply()
        // The loaded book keeps whatever carryUserWideSettingsFrom takes from the previous one.
        _state.value = load(vin).carryUserWideSettingsFrom(prev)
    }

    fun deleteVehicleData(vin: String) = synchronized(this) {
        prefs.edit().remove("state_$vin").apply()
        // Only the selected vehicle's in-memory state is reset; other vehicles are removed from
        // storage alone.
        if (vin == this.vin) _state.value = CarBookState().carryUserWideSettingsFrom(_state.value)
    }

    // ── 충전 기록 ──

    /** Adds the record, or replaces the one with the same id. */
    fun addChargingRecord(record: ChargingRecord) = mutate { s ->
        val stamped = record.copy(updatedAtMs = System.currentTimeMillis())
        // Drops any record with the same id, adds the stamped one and re-sorts, so a duplicate id
        // replaces the old record.
        s.copy(chargingRecords = (s.chargingRecords.filterNot { it.id == record.id } + stamped).sortedWith(AddChargingRecordComparator()))
    }

    // An id that matches nothing leaves the list equal, so mutate writes nothing.
    fun updateChargingRecord(id: Long, transform: (ChargingRecord) -> ChargingRecord) = mutate { s ->
        s.copy(chargingRecords = s.chargingRecords.map {
            // Only the matched record is given a new updatedAtMs, which is what mergeShared
            // compares.
            if (it.id == id) transform(it).copy(updatedAtMs = System.currentTimeMillis()) else it
        })
    }

    /**
     * Unit price in won/kWh and a memo telling where it came from: a favorite charger at the spot,
     * then the Tesla/home/work prices, then the tariff of the operator named in the station or
     * operator name, then the default price of the charge type.
     */
    fun resolveUnitPrice(
        stationName: String,
        operatorName: String,
        chargeType: ChargeType,
        maxPowerKw: Int?,
        lat: Double?,
        lon: Double?,
    ): Pair<Int, String> {
        val s = _state.value
        // A favorite with the exact station name wins; otherwise the nearest favorite within the
        // box around lat/lon is used.
        val fav = s.favoriteChargers.firstOrNull { it.name == stationName } ?: nearestFavorite(s, lat, lon)
        // A favorite with a zero price falls through to the rules below.
        if (fav != null && fav.unitPriceWon > 0) return fav.unitPriceWon to "자동 기록 · 즐겨찾기 단가 (${fav.name} ${fav.unitPriceWon}원/kWh)"
        // These three types always use the configured per-type price, even when an operator tariff
        // would match.
        if (chargeType == ChargeType.SUPERCHARGER || chargeType == ChargeType.HOME || chargeType == ChargeType.WORK) {
            val p = s.unitPrices.priceFor(chargeType)
            return p to "자동 기록 · ${chargeType.label} 단가 ${p}원/kWh"
        }
        val text = "$stationName $operatorName"
        // Takes the first tariff that has any keyword appearing, ignoring case, in the station or
        // operator name. For example, a keyword that occurs only in the operator name still
        // matches.
        val cpo = s.cpoTariffs.firstOrNull { c -> c.keywords.any { text.contains(it, ignoreCase = true) } }
        if (cpo != null) {
            val p = cpo.effectiveUnitPrice(chargeType, maxPowerKw)
            return p to "자동 기록 · ${cpo.name} 단가 ${p}원/kWh"
        }
        val p = s.unitPrices.priceFor(chargeType)
        return p to "자동 기록 · ${chargeType.label} 기본 단가 ${p}원/kWh"
    }

    private fun nearestFavorite(s: CarBookState, lat: Double?, lon: Double?): FavoriteCharger? {
        // Without both coordinates there is no nearby favorite.
        if (lat == null || lon == null) return null
        // About 150 m in either direction.
        return s.favoriteChargers
            .filter { it.lat != null && it.lon != null && abs(it.lat - lat) < 0.0014 && abs(it.lon - lon) < 0.0017 }
            .minByOrNull { abs(it.lat!! - lat) + abs(it.lon!! - lon) }
    }

    /**
     * Keeps the odometer and the BLE anchor current and logs a charging session when charging
     * stops: energy from the car, or battery percent gained when the car gave none.
     */
    fun onVehicleTelemetry(
        nowMs: Long,
        odometerKm: Int?,
        batteryPct: Int?,
        isCharging: Boolean,
        chargerPowerKw: Int?,
        energyAddedKwh: Double?,
        chargeType: ChargeType?,
        lat: Double?,
        lon: Double?,
    ) {
        // A zero or negative odometer reading is treated as absent.
        val odo = odometerKm?.takeIf { it > 0 }
        val s0 = _state.value
        // Only forward moves are stored; a reading of 11,990 after 12,000 is ignored.
        if (odo != null && odo != s0.currentOdometerKm && odo >= (s0.currentOdometerKm ?: 0)) {
            mutate { it.copy(currentOdometerKm = odo) }
        }
        if (isCharging) {
            // The first charging sample opens the session and fixes its start time and start
            // battery.
            val sess = session ?: ChargeSession(nowMs, batteryPct, batteryPct, chargerPowerKw, energyAddedKwh, chargeType)
                .also { session = it }
            // A null sample keeps the last known value instead of clearing it.
            sess.endBatteryPct = batteryPct ?: sess.endBatteryPct
            // Keeps the highest power seen; if no sample ever exceeds 0 kW, the value is null.
            sess.maxPowerKw = maxOf(sess.maxPowerKw ?: 0, chargerPowerKw ?: 0).takeIf { it > 0 }
            sess.energyKwh = energyAddedKwh ?: sess.energyKwh
            sess.chargeType = chargeType ?: sess.chargeType
            return
        }
        // Not charging and no open session: nothing to finish.
        val sess = session ?: return
        session = null
        // Falls back to the stored odometer when this sample has none.
        finishChargeSession(sess, nowMs, odo ?: s0.currentOdometerKm, lat, lon)
    }

    private fun finishChargeSession(sess: ChargeSession, nowMs: Long, odo: Int?, lat: Double?, lon: Double?) {
        val energy = sess.energyKwh ?: 0.0
        val gainedPct = (sess.endBatteryPct ?: 0) - (sess.startBatteryPct ?: 0)
        // A session is dropped only when it has both under 0.5 kWh and under 1% gained. For
        // example, 0.3 kWh with 2% gained is still recorded, with energy 0.3.
        if (energy < 0.5 && gainedPct < 1) return
        val anchor = _state.value.bleAnchor
        // The car repeats the last session's energy after charging; one recording per session.
        if (energy >= 0.5 && energy == anchor.lastRecordedChargeEnergyKwh && nowMs - anchor.lastRecordedChargeAtMs < 6 * 3_600_000L) return
        // A type reported by the car is used as it is; otherwise 40 kW or more counts as DC fast
        // and anything less as AC slow.
        val detected = sess.chargeType ?: if ((sess.maxPowerKw ?: 0) >= 40) ChargeType.DC_FAST else ChargeType.AC_SLOW
        val fav = nearestFavorite(_state.value, lat, lon)
        // A nearby favorite's own type overrides the detected one.
        val type = fav?.chargeType ?: detected
        // This when must cover every ChargeType, so adding a type requires a branch here.
        val initialName = when (detected) {
            ChargeType.SUPERCHARGER -> "테슬라 슈퍼차저"
            ChargeType.AC_SLOW, ChargeType.HOME, ChargeType.WORK -> "완속 충전소"
            ChargeType.DC_FAST -> "급속 충전소"
        }
        val name = fav?.name ?: initialName
        val (price, memo) = resolveUnitPrice(name, fav?.operatorName.orEmpty(), type, sess.maxPowerKw, lat, lon)
        // The end time doubles as the id, so a later record with the same id replaces this one in
        // addChargingRecord.
        val id = nowMs
        // The cost is energy × unit price rounded; for example, 32.4 kWh at 300 won/kWh gives
        // 9,720 won.
        addChargingRecord(
            ChargingRecord(
                id = id,
                startedAtMs = sess.startedAtMs,
                endedAtMs = nowMs,
                stationName = name,
                chargeType = type,
                energyAddedKwh = energy,
                startBatteryPct = sess.startBatteryPct,
                endBatteryPct = sess.endBatteryPct,
                maxPowerKw = sess.maxPowerKw,
                costWon = (energy * price).roundToInt().toLong(),
                unitPriceWon = price,
                operatorName = fav?.operatorName.orEmpty(),
                odometerKm = odo,
                lat = lat,
                lon = lon,
                source = RecordSource.BLE_AUTO,
                memo = memo,
            )
        )
        // Remembers this session's energy and time so that the repeated energy check above can
        // skip a second recording.
        mutate {
            it.copy(bleAnchor = it.bleAnchor.copy(
                lastBatteryPct = sess.endBatteryPct, lastOdometerKm = odo, lastLat = lat, lastLon = lon,
                lastChargeEnergyKwh = energy, lastRecordedChargeEnergyKwh = energy,
                lastRecordedChargeAtMs = nowMs, updatedAtMs = nowMs,
            ))
        }
        // Passes the favorite, the detected type, the position and the record id to
        // recordAutoChargingSession on scope, off the caller's thread.
        scope.launch { recordAutoChargingSession(fav, detected, sess.maxPowerKw, lat, lon, id, stationResolver, initialName) }
    }

    // ── 지출 · 정비 · 월 고정비 ──

    fun addExpense(expense: ExpenseRecord) = mutate { s ->
        val stamped = expense.copy(updatedAtMs = System.currentTimeMillis())
        // Same replace-by-id and re-sort as addChargingRecord.
        s.copy(expenses = (s.expenses.filterNot { it.id == expense.id } + stamped).sortedWith(AddExpenseComparator()))
    }

    /**
     * Adds a maintenance record with its cost as a linked maintenance expense, and marks the
     * replaced consumable as changed at that date and odometer.
     */
    fun addMaintenanceRecord(record: MaintenanceRecord) = mutate { s ->
        val now = System.currentTimeMillis()
        // This reference ties the maintenance record to the expense it generates.
        val ref = "maint:${record.id}"
        // The old linked expense is always removed, and it is added back only when the cost is
        // above 0, so editing the cost to 0 removes the expense.
        val expenses = s.expenses.filterNot { it.linkedRefId == ref } + listOfNotNull(
            ExpenseRecord(
                id = record.id, dateEpochMs = record.dateEpochMs, category = ExpenseCategory.MAINTENANCE,
                title = record.itemName, amountWon = record.costWon, odometerKm = record.odometerKm,
                place = record.shopName, memo = record.memo, linkedRefId = ref,
                paymentMethod = record.paymentMethod, updatedAtMs = now,
            ).takeIf { record.costWon > 0 }
        )
        s.copy(
            maintenanceRecords = (s.maintenanceRecords.filterNot { it.id == record.id } + record.copy(updatedAtMs = now))
                .sortedWith(AddMaintenanceRecordComparator()),
            expenses = expenses.sortedWith(AddMaintenanceExpenseComparator()),
            consumables = s.consumables.map {
                // Only the consumable named by consumableId changes; a null odometer keeps its
                // previous value.
                if (it.id != record.consumableId) it
                else it.copy(lastChangedAtMs = record.dateEpochMs, lastChangedOdoKm = record.odometerKm ?: it.lastChangedOdoKm, updatedAtMs = now)
            },
        )
    }

    /**
     * Books each enabled monthly fixed expense once a month from its billing day on; an
     * installment books its round (counted from startYm) while rounds remain.
     */
    fun applyDueMonthlyExpense(nowMs: Long = System.currentTimeMillis()) = mutate { s ->
        val zone = ZoneId.systemDefault()
        // Today is taken in the system time zone, so billing days follow the device's local
        // calendar.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val ym = YearMonth.from(today)
        var applied = s.appliedMonthlyKeys
        val added = mutableListOf<ExpenseRecord>()
        val fixed = s.monthlyFixedExpenses.map { f ->
            val key = "${f.id}:$ym"
            // A billing day past the end of the month is clamped, so day 31 becomes 28 in February
            // 2025.
            val day = f.billingDay.coerceIn(1, ym.lengthOfMonth())
            // Skips a disabled entry, one already booked this month, and one whose billing day has
            // not come yet.
            if (!f.enabled || key in applied || today.dayOfMonth < day) return@map f
            // The round counts months inclusively; a start of 2025-01 and a current month of
            // 2025-03 gives round 3.
            val round = if (f.totalMonths > 0) {
                // An unparsable startYm means the installment is never booked.
                val start = runCatching { YearMonth.parse(f.startYm) }.getOrNull() ?: return@map f
                (java.time.temporal.ChronoUnit.MONTHS.between(start, ym) + 1).toInt()
            } else 0
            // Once the rounds run out, or before startYm, nothing more is booked.
            if (f.totalMonths > 0 && round !in 1..f.totalMonths) return@map f
            // The key "id:yyyy-MM" stops a second booking in the same month.
            applied = applied + key
            val date = LocalDate.of(ym.year, ym.month, day).atStartOfDay(zone).toInstant().toEpochMilli()
            // Adding the list index and the id's hash spreads the ids of several entries booked on
            // the same day.
            added += ExpenseRecord(
                id = date + added.size + abs(f.id.hashCode() % 1000),
                dateEpochMs = date,
                category = f.category,
                title = if (round > 0) "${f.name} ($round/${f.totalMonths}회)" else f.name,
                amountWon = f.amountWon,
                memo = f.memo,
                source = RecordSource.MONTHLY_AUTO,
                paymentMethod = f.cardOrBank,
                updatedAtMs = nowMs,
            )
            if (round > 0) f.copy(paidRounds = f.paidRounds + round) else f
        }
        // With nothing booked the state stays equal, so nothing is written.
        if (added.isEmpty()) s
        else s.copy(
            expenses = (s.expenses + added).sortedWith(ApplyDueMonthlyExpenseComparator()),
            monthlyFixedExpenses = fixed,
            appliedMonthlyKeys = applied,
        )
    }

    // ── 가져오기 ──

    /** Returns (added, duplicates); a toll with the same time and amount is a duplicate. */
    fun importHiPassItems(items: List<HiPassCsvItem>): Pair<Int, Int> {
        var added = 0
        var dup = 0
        // The lambda runs synchronously inside mutate, so the counters are final by the time they
        // are returned.
        mutate { s ->
            val list = s.expenses.toMutableList()
            val now = System.currentTimeMillis()
            for (item in items) {
                // Also checks items added earlier in this batch, so a repeated row within one
                // import counts as a duplicate.
                if (list.any { it.category == ExpenseCategory.TOLL && it.dateEpochMs == item.dateEpochMs && it.amountWon == item.amountWon }) {
                    dup++
                    continue
                }
                var id = item.dateEpochMs
                // Bumps the id past any taken one; two tolls at the same millisecond with
                // different amounts get ids t and t+1.
                while (list.any { it.id == id }) id++
                list += ExpenseRecord(
                    id = id, dateEpochMs = item.dateEpochMs, category = ExpenseCategory.TOLL,
                    title = item.title, amountWon = item.amountWon, place = item.place,
                    memo = item.memo, source = RecordSource.HIPASS_CSV, updatedAtMs = now,
                )
                added++
            }
            s.copy(expenses = list.sortedWith(ImportHiPassExpenseComparator()))
        }
        return added to dup
    }

    /** Returns (added, skipped); a Supercharger record ending within 10 minutes is the same session. */
    fun importTeslaSuperchargerHistory(items: List<TeslaSuperchargerHistoryItem>): Pair<Int, Int> {
        var added = 0
        var skipped = 0
        mutate { s ->
            val list = s.chargingRecords.toMutableList()
            val now = System.currentTimeMillis()
            for (item in items) {
                // An item with no end time uses its start time.
                val ended = if (item.endedAtMs > 0) item.endedAtMs else item.startedAtMs
                // Any Supercharger record ending within 10 minutes of this one is taken as the
                // same session.
                val dupIndex = list.indexOfFirst { it.chargeType == ChargeType.SUPERCHARGER && abs(it.endedAtMs - ended) <= 10 * 60_000L }
                // Items with no time, or whose matching record already has a cost, are skipped.
                if (ended <= 0 || (dupIndex >= 0 && list[dupIndex].costWon > 0)) {
                    skipped++
                    continue
                }
                // For example, 15,000 won for 30 kWh gives 500 won/kWh; below 0.5 kWh the
                // configured Supercharger price is used instead.
                val unit = if (item.kwhAdded >= 0.5) (item.totalCostWon / item.kwhAdded).roundToInt() else s.unitPrices.superchargerWonPerKwh
                if (dupIndex >= 0) {
                    // An unpriced auto record of the same session takes the billed amount.
                    val r = list[dupIndex]
                    list[dupIndex] = r.copy(costWon = item.totalCostWon, unitPriceWon = unit, memo = "테슬라 슈퍼차저 실결제 이력 (${item.sessionId})", updatedAtMs = now)
                    added++
                    continue
                }
                // A new record uses its end time as its id and is capped at a 30-character station
                // name.
                list += ChargingRecord(
                    id = ended, startedAtMs = item.startedAtMs.takeIf { it > 0 } ?: ended, endedAtMs = ended,
                    stationName = item.siteLocationName.take(30), chargeType = ChargeType.SUPERCHARGER,
                    energyAddedKwh = item.kwhAdded, costWon = item.totalCostWon, unitPriceWon = unit,
                    operatorName = "테슬라", source = RecordSource.BLE_AUTO,
                    memo = "테슬라 슈퍼차저 실결제 이력 (${item.sessionId})", updatedAtMs = now,
                )
                added++
            }
            s.copy(chargingRecords = list.sortedWith(ImportTeslaSuperchargerComparator()))
        }
        return added to skipped
    }

    // Either an end within 90 minutes or a start within 30 minutes counts as the same session.
    private fun sameSession(r: ChargingRecord, c: TeslaMateChargeEntry) =
        abs(r.endedAtMs - c.endedAtMs) <= 90 * 60_000L || abs(r.startedAtMs - c.startedAtMs) <= 30 * 60_000L

    /** Fills energy, station, battery, odometer, position and an unknown cost from TeslaMate. */
    private fun enrich(r: ChargingRecord, c: TeslaMateChargeEntry, now: Long): ChargingRecord {
        // A blank or generic station name may be replaced by the imported address.
        val generic = r.stationName.isBlank() || r.stationName in listOf("급속 충전소", "완속 충전소", "충전소", "전기차 충전소")
        // Keeps the record's own energy when it is at least 0.2 kWh.
        val kwh = if (r.energyAddedKwh >= 0.2) r.energyAddedKwh else c.energyAddedKwh
        val out = r.copy(
            energyAddedKwh = kwh,
            stationName = if (generic && c.address.isNotBlank()) c.address.take(30) else r.stationName,
            startBatteryPct = r.startBatteryPct ?: c.startBatteryPct,
            endBatteryPct = r.endBatteryPct ?: c.endBatteryPct,
            odometerKm = r.odometerKm ?: c.odometerKm,
            lat = r.lat ?: c.lat,
            lon = r.lon ?: c.lon,
            costWon = if (r.costWon <= 0 && c.costWon > 0) c.costWon else r.costWon,
        )
        // Returns the same instance when nothing changed; callers compare with === to tell
        // enriched from skipped.
        return if (out == r) r else out.copy(updatedAtMs = now)
    }

    private fun teslaMateRecord(s: CarBookState, c: TeslaMateChargeEntry): ChargingRecord {
        // The average power is energy over duration; 20 kWh in 30 minutes is 40 kW, which is DC
        // fast at the 25 kW threshold.
        val avgKw = if (c.durationMin > 0) c.energyAddedKwh * 60.0 / c.durationMin else 0.0
        val type = when {
            c.address.contains("supercharger", ignoreCase = true) || c.address.contains("슈퍼차저") -> ChargeType.SUPERCHARGER
            avgKw >= 25.0 -> ChargeType.DC_FAST
            else -> ChargeType.AC_SLOW
        }
        val name = c.address.ifBlank { if (type == ChargeType.AC_SLOW) "완속 충전소" else "급속 충전소" }.take(30)
        // Only the price is kept; the memo is replaced below.
        val (price, _) = resolveUnitPrice(name, "", type, avgKw.roundToInt(), c.lat, c.lon)
        // A billed cost wins; otherwise the cost is estimated from energy × price.
        val cost = if (c.costWon > 0) c.costWon else (c.energyAddedKwh * price).roundToInt().toLong()
        return ChargingRecord(
            id = c.startedAtMs, startedAtMs = c.startedAtMs, endedAtMs = c.endedAtMs, stationName = name,
            chargeType = type, energyAddedKwh = c.energyAddedKwh, startBatteryPct = c.startBatteryPct,
            endBatteryPct = c.endBatteryPct, costWon = cost,
            unitPriceWon = if (c.costWon > 0 && c.energyAddedKwh >= 0.5) (c.costWon / c.energyAddedKwh).roundToInt() else price,
            odometerKm = c.odometerKm, lat = c.lat, lon = c.lon, source = RecordSource.BLE_AUTO,
            memo = "TeslaMate 충전 기록 #${c.chargeId}", updatedAtMs = System.currentTimeMillis(),
        )
    }

    /** New sessions are added, ones already logged are enriched, the rest count as skipped. */
    fun importTeslaMateCharges(charges: List<TeslaMateChargeEntry>): TeslaMateImportSummary {
        var added = 0
        var enriched = 0
        var skipped = 0
        mutate { s ->
            val list = s.chargingRecords.toMutableList()
            val now = System.currentTimeMillis()
            for (c in charges) {
                // Skips entries under 0.1 kWh and entries whose start time, which is the id a new
                // record would get, is in deletedRecordIds.
                if (c.energyAddedKwh < 0.1 || c.startedAtMs in s.deletedRecordIds) {
                    skipped++
                    continue
                }
                // Records added earlier in this batch can match too, so repeated entries enrich
                // instead of duplicating.
                val idx = list.indexOfFirst { sameSession(it, c) }
                if (idx < 0) {
                    list += teslaMateRecord(s, c)
                    added++
                    continue
                }
                val e = enrich(list[idx], c, now)
                // Identity, not equality, tells whether enrich changed anything.
                if (e === list[idx]) skipped++ else {
                    list[idx] = e
                    enriched++
                }
            }
            s.copy(chargingRecords = list.sortedWith(ImportTeslaMateChargeComparator()))
        }
        return TeslaMateImportSummary(added, enriched, skipped)
    }

    /** Enriches records already logged and adds none; returns how many changed. */
    fun enrichExistingChargesWithTeslaMate(charges: List<TeslaMateChargeEntry>): Int {
        var enriched = 0
        mutate { s ->
            val now = System.currentTimeMillis()
            s.copy(chargingRecords = s.chargingRecords.map { r ->
                val c = charges.firstOrNull { it.energyAddedKwh >= 0.1 && sameSession(r, it) } ?: return@map r
                enrich(r, c, now).also { if (it !== r) enriched++ }
            })
        }
        return enriched
    }

    /**
     * A toll becomes a toll expense; a charging payment settles the latest unsettled session of
     * the last three hours, or becomes a charging record of its own.
     */
    fun onPaymentNotification(p: ParsedPaymentNotification) {
        val s = _state.value
        // Does nothing unless automatic payment capture is turned on.
        if (!s.autoPaymentCaptureEnabled) return
        val window = 10 * 60_000L
        if (p.kind == ParsedPaymentKind.TOLL) {
            // Any expense, in any category, within 10 minutes with the same amount counts as this
            // toll already logged.
            if (s.expenses.any { abs(it.dateEpochMs - p.timestampMs) <= window && it.amountWon == p.amountWon }) return
            addExpense(ExpenseRecord(
                id = p.timestampMs, dateEpochMs = p.timestampMs, category = ExpenseCategory.TOLL,
                title = p.title, amountWon = p.amountWon, place = p.place, source = RecordSource.NOTI_AUTO,
            ))
            return
        }
        // A charging record within 10 minutes that already has this exact cost means the payment
        // is already logged.
        if (s.chargingRecords.any { abs(it.endedAtMs - p.timestampMs) <= window && it.costWon == p.amountWon }) return
        // Candidates are records not created from notifications and not already marked with the
        // paid marker, ending between 3 hours before and 10 minutes after the payment; the latest
        // one is chosen.
        val target = s.chargingRecords.filter {
            it.source != RecordSource.NOTI_AUTO && !it.memo.contains("실결제") &&
                p.timestampMs - it.endedAtMs in -window..3 * 3_600_000L
        }.maxByOrNull { it.endedAtMs }
        if (target != null) {
            // For example, 12,000 won on a 40 kWh session sets the unit price to 300 won/kWh;
            // under 0.5 kWh the old price stays.
            updateChargingRecord(target.id) {
                it.copy(
                    costWon = p.amountWon,
                    unitPriceWon = if (it.energyAddedKwh >= 0.5) (p.amountWon / it.energyAddedKwh).roundToInt() else it.unitPriceWon,
                    operatorName = it.operatorName.ifBlank { p.operatorName },
                    memo = "${p.title} 실결제 알림 반영",
                )
            }
            return
        }
        // With no session to settle, the payment becomes its own record; its type defaults to DC
        // fast.
        addChargingRecord(ChargingRecord(
            id = p.timestampMs, startedAtMs = p.timestampMs, endedAtMs = p.timestampMs,
            stationName = p.place, chargeType = p.chargeType ?: ChargeType.DC_FAST, costWon = p.amountWon,
            operatorName = p.operatorName, odometerKm = s.currentOdometerKm, source = RecordSource.NOTI_AUTO,
            memo = "결제 알림 자동 수집",
        ))
    }

    // Replaces by id, and the entry moves to the end of the list.
    fun upsertMonthlyFixedExpense(expense: MonthlyFixedExpense) = mutate { s ->
        s.copy(monthlyFixedExpenses = s.monthlyFixedExpenses.filterNot { it.id == expense.id } + expense)
    }

    fun deleteMonthlyFixedExpense(id: String) = mutate { s ->
        s.copy(monthlyFixedExpenses = s.monthlyFixedExpenses.filterNot { it.id == id })
    }

    // ── 설정 ──

    fun updateGoogleBackupMeta(transform: (GoogleBackupMeta) -> GoogleBackupMeta) =
        mutate { it.copy(googleBackup = transform(it.googleBackup)) }

    /** Replaces the selected vehicle's book with one restored from the Google Sheets backup. */
    fun restoreFromBackup(restored: CarBookState) = mutate { restored }

    fun togglePaymentNotificationPackage(pkg: String) = mutate { s ->
        val set = s.paymentNotificationPackages
        // Adds the package if absent, removes it if present.
        s.copy(paymentNotificationPackages = if (pkg in set) set - pkg else set + pkg)
    }

    fun addNaverPayMatchKeyword(keyword: String) = mutate { s ->
        val kw = keyword.trim()
        // The keyword is trimmed; a blank one or one already listed leaves the state unchanged.
        if (kw.isBlank() || kw in s.naverPayMatchKeywords) s else s.copy(naverPayMatchKeywords = s.naverPayMatchKeywords + kw)
    }

    // ── 공유 차계부 ──

    /**
     * Reads the book shared under [vin] from the backend, merges it with the local one (the newer
     * copy of each record wins, deletions from both sides apply) and writes the merge back.
     */
    suspend fun syncSharedCarBookWithNas(nasUrl: String, vin: String, token: String?): Boolean = withContext(Dispatchers.IO) {
        // Any exception, from the network or from decoding, ends in false.
        runCatching {
            // The vin is uppercased so that every device addresses the same shared book.
            val url = nasUrl.trimEnd('/') + "/api/v1/carbook/shared/" + vin.uppercase()
            // Adds the bearer header only for a non-blank token, and is rebuilt for both the GET
            // and the PUT.
            fun req() = Request.Builder().url(url).apply { token?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }
            val remote = http.newCall(req().get().build()).execute().use { resp ->
                when {
                    // 404 means no shared book exists yet, so the merge starts from an empty
                    // payload and the PUT creates it.
                    resp.code == 404 -> CarBookSharedPayload()
                    // Any other failure returns false before anything is written, either remotely
                    // or locally.
                    !resp.isSuccessful -> return@runCatching false
                    else -> json.decodeFromString(CarBookSharedPayload.serializer(), resp.body?.string().orEmpty())
                }
            }
            val merged = mergeShared(_state.value, remote)
            val body = json.encodeToString(CarBookSharedPayload.serializer(), merged)
            val ok = http.newCall(req().put(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build())
                .execute().use { it.isSuccessful }
            // Local state changes only after the PUT succeeds. It merges again against the state
            // current under the lock, so changes made during the network calls are kept.
            if (ok) mutate { s ->
                val now = mergeShared(s, merged)
                s.copy(
                    chargingRecords = now.chargingRecords, expenses = now.expenses,
                    consumables = now.consumables, maintenanceRecords = now.maintenanceRecords,
                    deletedRecordIds = now.deletedRecordIds, deletedConsumableIds = now.deletedConsumableIds,
                    currentOdometerKm = now.currentOdometerKm,
                )
            }
            ok
        }.getOrDefault(false)
    }

    private fun mergeShared(local: CarBookState, remote: CarBookSharedPayload): CarBookSharedPayload {
        // Deleted ids from both sides are united and never removed, so a deletion on one device
        // hides the record on all of them.
        val deleted = local.deletedRecordIds + remote.deletedRecordIds
        val deletedConsumables = local.deletedConsumableIds + remote.deletedConsumableIds
        fun <T> newest(a: List<T>, b: List<T>, key: (T) -> Any, updated: (T) -> Long): List<T> =
            (a + b).groupBy(key).values.map { same -> same.maxBy(updated) }
        return CarBookSharedPayload(
            chargingRecords = newest(local.chargingRecords, remote.chargingRecords, { it.id }, { it.updatedAtMs })
                .filterNot { it.id in deleted }.sortedWith(MergeSharedChargingRecordComparator()),
            expenses = newest(local.expenses, remote.expenses, { it.id }, { it.updatedAtMs })
                .filterNot { it.id in deleted }.sortedWith(MergeSharedExpenseRecordComparator()),
            consumables = newest(local.consumables, remote.consumables, { it.id }, { it.updatedAtMs })
                .filterNot { it.id in deletedConsumables },
            maintenanceRecords = newest(local.maintenanceRecords, remote.maintenanceRecords, { it.id }, { it.updatedAtMs })
                .filterNot { it.id in deleted }.sortedWith(MergeSharedMaintenanceRecordComparator()),
            deletedRecordIds = deleted,
            currentOdometerKm = listOfNotNull(local.currentOdometerKm, remote.currentOdometerKm).maxOrNull(),
            deletedConsumableIds = deletedConsumables,
        )
    }
}
