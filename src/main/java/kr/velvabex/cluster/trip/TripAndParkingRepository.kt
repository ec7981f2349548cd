/*
 * Tracks drives and parking from a stream of instrument ticks. onTick decides on each tick whether
 * a trip starts, keeps accumulating through accumulateTrip, or ends after a hold through
 * finalizeTrip, which builds a TripRecord and a ParkingRecord. Per-trip fields are plain mutable
 * state, while the published TripAndParkingState is replaced by copy on every change and mirrored
 * to a JSON file by persistAsync. Floor/pillar labels and photos detected before parking are
 * queued and attached at finalize if recent enough. After a trip ends, optional background jobs
 * fill addresses and toll estimates into the stored trip matched by its id.
 */
package kr.velvabex.cluster.trip

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot

/**
 * context and scope may be null: without a context there is no store file, so nothing is loaded or
 * saved, and without a scope no background load, save, geocode or toll job is launched.
 */
class TripAndParkingRepository(
    context: Context?,
    private val scope: CoroutineScope?,
    /** 하드웨어 기어가 P 일 때 주차 확정까지의 홀드. */
    private val hardwareParkHoldMs: Long = 5_000L,
    /** 내비 목적지가 없거나 종점에 가까울 때의 GPS 전용 홀드. */
    private val gpsParkHoldMs: Long = 180_000L,
    /** 목적지가 있고 가까워지기 전일 때 — 신호 대기 등으로 오래 정지해도 트립이 끊기지 않음. */
    private val gpsParkHoldWithNavMs: Long = 600_000L,
    /** 시작/종료 좌표를 주소 문자열로 바꾸는 역지오코더. */
    private val reverseGeocodeResolver: (suspend (Double, Double) -> String?)? = null,
    private val tripTollEstimator: (suspend (List<Pair<Double, Double>>) -> Pair<Int, Int>?)? = null,
    private val onTripTollEstimated: ((TripRecord, Int, Int) -> Unit)? = null,
) {
    /**
     * ignoreUnknownKeys lets a file with extra fields still decode, and encodeDefaults writes
     * fields even when they hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Null when context is null; loadFromDisk and persistAsync return early in that case.
     */
    private val storeFile: File? = context?.applicationContext?.filesDir?.let { File(it, "trip_parking_state.json") }
    /**
     * Writes from separate persistAsync coroutines take this lock, so two writers never share the
     * temp file at once.
     */
    private val persistLock = Any()
    private val persistSeq = AtomicLong(0L)
    private var persistedSeq = 0L

    private val _state = MutableStateFlow(TripAndParkingState())
    val state: StateFlow<TripAndParkingState> = _state.asStateFlow()

    /**
     * Per-trip fields; they are reset together when a trip starts and again at the end of
     * finalizeTrip.
     */
    private var tripActive = false
    private var tripStartMs = 0L
    private var tripDistanceKm = 0.0
    private var tripMaxSpeedKmh = 0
    private var tripStartBatteryPct: Int? = null
    private var tripDestination: String? = null
    private var tripStartLat: Double? = null
    private var tripStartLon: Double? = null
    /**
     * Reference point for the next distance segment; it moves only when a segment is counted or
     * rejected as a jump, so jitter under 2 m is measured against a fixed point until the total
     * drift exceeds 2 m.
     */
    private var lastGpsLat: Double? = null
    private var lastGpsLon: Double? = null
    private var tripBreadcrumbs = mutableListOf<TripPoint>()
    private var lastBreadcrumbMs = 0L
    private var lastBreadcrumbLat: Double? = null
    private var lastBreadcrumbLon: Double? = null
    /**
     * Time of the last processed tick, used by the speed-times-time fallback; 0 means there is no
     * previous tick, so the fallback adds nothing.
     */
    private var lastTickMs = 0L
    /**
     * 0 means no stationary streak is running; otherwise it is when the current stop began, which
     * also becomes the trip end time.
     */
    private var parkCandidateSinceMs = 0L
    /**
     * Gear on the previous tick; starting at P lets the first D or R tick after launch open a trip
     * even at 0 km/h.
     */
    private var lastGear: Gear = Gear.P

    /** 주차 기록 전에 감지된 층/기둥 표기·사진 대기열 — 주차가 기록되면 자동 부착 */
    @Volatile
    private var pendingFloorPillar: String = ""
    /**
     * Detection time of the queued label; finalizeTrip accepts the label only if it is 0 to 60 000
     * ms before the park time.
     */
    @Volatile
    private var pendingFloorPillarAtMs: Long = 0L
    @Volatile
    private var pendingPillarPhotoPath: String = ""
    @Volatile
    private var pendingPillarPhotoAtMs: Long = 0L

    /**
     * Loading runs on the IO dispatcher, so state starts as the default and is replaced wholesale
     * once the file has been read.
     */
    init {
        storeFile?.let { _ ->
            scope?.launch(Dispatchers.IO) { loadFromDisk() }
        }
    }

    /**
     * @param hasHardwareGear 기어 값으로 트립/주차를 판단하는 경우 true.
     *   false 이면 속도(≥5km/h 트립 시작, ≤1km/h 주차 후보)로 판단한다.
     */
    @Suppress("CyclomaticComplexMethod")
    fun onTick(
        snapshot: InstrumentSnapshot,
        gpsLat: Double?,
        gpsLon: Double?,
        nowMs: Long,
        hasHardwareGear: Boolean = false,
        onTripEnded: (TripRecord, ParkingRecord?) -> Unit,
    ) {
        val gear = snapshot.gear
        val speed = snapshot.speedKmh

        // With hardware gear, D or R counts as moving at any speed; otherwise only speed at or
        // above 5 km/h counts.
        val isActivelyMoving = if (hasHardwareGear) gear == Gear.D || gear == Gear.R else speed >= 5
        // Ticks that are neither moving nor candidates, such as 2 to 4 km/h without hardware gear
        // or any gear other than D, R and P, fall into the low-speed branch below.
        val isParkingCandidate = if (hasHardwareGear) gear == Gear.P else speed <= 1

        if (isActivelyMoving) {
            parkCandidateSinceMs = 0L
            // With hardware gear, shifting out of P starts a trip at any speed, so P then D at 0
            // km/h starts one, but a D tick after an N tick at 3 km/h does not.
            if (!tripActive &&
                (speed >= 5 || (hasHardwareGear && lastGear == Gear.P))) {
                tripActive = true
                tripStartMs = nowMs
                tripDistanceKm = 0.0
                tripMaxSpeedKmh = speed
                tripStartBatteryPct = snapshot.batteryPercent
                tripDestination = snapshot.routeDestination
                tripStartLat = gpsLat
                tripStartLon = gpsLon
                tripBreadcrumbs = mutableListOf()
                lastBreadcrumbMs = 0L
                lastBreadcrumbLat = null
                lastBreadcrumbLon = null
                // The first breadcrumb is the start position, and the next segment and breadcrumb
                // are measured from it.
                if (gpsLat != null && gpsLon != null) {
                    tripBreadcrumbs.add(
                        TripPoint(nowMs, gpsLat, gpsLon, speed, snapshot.batteryPercent),
                    )
                    lastBreadcrumbMs = nowMs
                    lastBreadcrumbLat = gpsLat
                    lastBreadcrumbLon = gpsLon
                }
                // Seeding the tick time and GPS reference means the next tick measures its segment
                // from this point.
                lastTickMs = nowMs
                lastGpsLat = gpsLat
                lastGpsLon = gpsLon
            } else {
                // Moving ticks that fail the start condition while no trip is active record
                // nothing.
                if (tripActive) accumulateTrip(snapshot, gpsLat, gpsLon, nowMs)
            }
        } else {
            if (tripActive && !isParkingCandidate) {
                // N 또는 GPS 속도 2~4km/h: 트립 중 저속 구간 — 누적만 하고 주차 판정은 하지 않음
                parkCandidateSinceMs = 0L
                accumulateTrip(snapshot, gpsLat, gpsLon, nowMs)
            } else if (tripActive && isParkingCandidate) {
                // A destination with no remaining distance counts as far; with 0.2 km or less
                // left, the stop is treated as arrival.
                val navDist = snapshot.routeDistanceKm
                /** 경로/목적지 안내가 켜져 있고 아직 종점까지 멀면 — 신호 대기 등 장시간 P에 해당 */
                val farFromRouteEnd =
                    !snapshot.routeDestination.isNullOrBlank() && (navDist == null || navDist > 0.2)
                val doorExitFinish =
                    hasHardwareGear && gear == Gear.P && snapshot.anyDoorOrTrunkOpen
                // Only in hardware-gear mode: P with a distant destination and all doors closed
                // never starts a countdown. Without hardware gear, a distant destination instead
                // selects the 600 s hold below.
                if (farFromRouteEnd && !doorExitFinish && hasHardwareGear) {
                    // 하드웨어 기어 체계에서 안내 종점이 멀면 트립 유지 — 문열림 없이 이어지는 신호대기를 케어
                    parkCandidateSinceMs = 0L
                    lastTickMs = nowMs
                } else {
                    // Set only on the first stationary tick, so later ticks keep the original stop
                    // time.
                    if (parkCandidateSinceMs == 0L) parkCandidateSinceMs = nowMs
                    lastTickMs = nowMs
                    // Example without hardware gear or destination: stopped from 10:00:00, the
                    // trip ends on the first tick at or after 10:03:00. An open door in P ends it
                    // on the same tick.
                    val requiredHoldMs =
                        when {
                            doorExitFinish -> 0L
                            hasHardwareGear -> hardwareParkHoldMs
                            farFromRouteEnd -> gpsParkHoldWithNavMs
                            else -> gpsParkHoldMs
                        }
                    // The trip ends at the stop time, not now. Stationary ticks skip
                    // accumulateTrip, so the hold time adds no distance.
                    if (nowMs - parkCandidateSinceMs >= requiredHoldMs) {
                        finalizeTrip(snapshot, gpsLat, gpsLon, parkCandidateSinceMs, onTripEnded)
                    }
                }
            }
        }
        // Updated on every tick, including ticks with no trip, so a P to D shift is detected
        // across trips.
        lastGear = gear
    }

    /**
     * Called only while a trip is active; it adds one tick's distance, maximum speed, destination
     * and breadcrumb, then republishes live stats.
     */
    private fun accumulateTrip(
        snapshot: InstrumentSnapshot,
        gpsLat: Double?,
        gpsLon: Double?,
        nowMs: Long,
    ) {
        val speed = snapshot.speedKmh
        if (speed > tripMaxSpeedKmh) tripMaxSpeedKmh = speed
        // Keeps the last non-blank destination, so clearing the route mid-trip does not erase it.
        if (!snapshot.routeDestination.isNullOrBlank()) tripDestination = snapshot.routeDestination
        var addedKm = 0.0
        val prevLat = lastGpsLat
        val prevLon = lastGpsLon
        // Examples: a 1.5 m segment adds nothing and keeps the reference, 120 m adds 0.12 km, and
        // 500 m adds nothing but moves the reference.
        if (gpsLat != null && gpsLon != null && prevLat != null && prevLon != null) {
            val segM = haversineMeters(prevLat, prevLon, gpsLat, gpsLon)
            // 2m~350m 구간만 신뢰: 2m 미만은 GPS 지터, 350m 초과는 터널 재획득 등으로 인한
            // 가짜 점프이므로 누적하지 않는다. 350m 초과일 때는 기준 좌표만 갱신한다.
            if (segM in 2.0..350.0) {
                addedKm = segM / 1000.0
                lastGpsLat = gpsLat
                lastGpsLon = gpsLon
            } else if (segM > 350.0) {
                lastGpsLat = gpsLat
                lastGpsLon = gpsLon
            }
        } else if (lastTickMs > 0L && speed > 0) {
            val dtSec = ((nowMs - lastTickMs).coerceIn(0L, 2_000L)).toDouble() / 1000.0
            addedKm = (speed.toDouble() / 3600.0) * dtSec
        }
        // First fix in a trip that started without GPS: it becomes the reference, and the start
        // point if none exists; this tick's distance came from the speed fallback.
        if (gpsLat != null && gpsLon != null && lastGpsLat == null) {
            lastGpsLat = gpsLat
            lastGpsLon = gpsLon
            if (tripStartLat == null) {
                tripStartLat = gpsLat
                tripStartLon = gpsLon
            }
        }
        if (gpsLat != null && gpsLon != null) {
            val bLat = lastBreadcrumbLat
            val bLon = lastBreadcrumbLon
            // 999 m stands in for no previous breadcrumb, which always passes the 65 m test.
            val distFromLastBc =
                if (bLat != null && bLon != null) haversineMeters(bLat, bLon, gpsLat, gpsLon) else 999.0
            // A breadcrumb is added every 8 s or 65 m, whichever comes first; at 100 km/h (about
            // 27.8 m/s), 65 m passes in about 2.3 s, so spacing follows distance.
            if (tripBreadcrumbs.isEmpty() ||
                nowMs - lastBreadcrumbMs >= 8_000L ||
                distFromLastBc >= 65.0
            ) {
                tripBreadcrumbs.add(
                    TripPoint(nowMs, gpsLat, gpsLon, speed, snapshot.batteryPercent),
                )
                lastBreadcrumbMs = nowMs
                lastBreadcrumbLat = gpsLat
                lastBreadcrumbLon = gpsLon
            }
        }
        tripDistanceKm += addedKm
        lastTickMs = nowMs
        // 실시간 트립 통계 갱신 (값이 달라질 때만)
        val durMin = ((nowMs - tripStartMs) / 60_000L).toInt().coerceAtLeast(0)
        val cur = _state.value
        // Publishes only when the trip starts, distance drifts 0.05 km from the published value,
        // or the minute changes, which limits flow emissions; the distance is shown rounded to 0.1
        // km.
        if (!cur.isTripActive ||
            kotlin.math.abs(cur.activeDistanceKm - tripDistanceKm) >= 0.05 ||
            cur.activeDurationMin != durMin
        ) {
            _state.update { it.copy(
                isTripActive = true,
                activeDistanceKm = (tripDistanceKm * 10.0).roundToInt() / 10.0,
                activeDurationMin = durMin,
            ) }
        }
    }

    /**
     * Ends the trip at parkedAtMs, records it when meaningful, and always clears the per-trip
     * fields.
     */
    private fun finalizeTrip(
        snapshot: InstrumentSnapshot,
        gpsLat: Double?,
        gpsLon: Double?,
        parkedAtMs: Long,
        onTripEnded: (TripRecord, ParkingRecord?) -> Unit,
    ) {
        val endMs = parkedAtMs
        val dur = (endMs - tripStartMs).coerceAtLeast(0L)
        val km = (tripDistanceKm * 10.0).roundToInt() / 10.0
        // Any recorded trip reports at least 1 minute.
        val durMin = maxOf(1, (dur / 60_000L).toInt())
        /** 너무 짧거나 거의 이동이 없으면 트립으로 기록하지 않는다. */
        val meaningfulTrip = tripDistanceKm >= 0.08 && dur >= 15_000L
        if (meaningfulTrip) {
            // Without a current fix, the trip ends at the last distance reference point.
            val endLat = gpsLat ?: lastGpsLat
            val endLon = gpsLon ?: lastGpsLon
            if (endLat != null && endLon != null) {
                val lastBc = tripBreadcrumbs.lastOrNull()
                // The end point is added only if it is at least 15 m from the last breadcrumb,
                // which avoids a duplicate at the same spot.
                if (lastBc == null ||
                    haversineMeters(lastBc.lat, lastBc.lon, endLat, endLon) >= 15.0
                ) {
                    tripBreadcrumbs.add(
                        TripPoint(endMs, endLat, endLon, snapshot.speedKmh, snapshot.batteryPercent),
                    )
                }
            }
            // Keeps up to 120 points. Longer lists give 119 evenly spaced points plus the last
            // one; for 300 crumbs the step is about 2.521, giving indices 0, 2, 5, 7 and so on up
            // to 297, then 299.
            val sampled = if (tripBreadcrumbs.size <= 120) {
                tripBreadcrumbs.toList()
            } else {
                val step = tripBreadcrumbs.size / 119.0
                List(119) { i -> tripBreadcrumbs[(i * step).toInt().coerceAtMost(tripBreadcrumbs.lastIndex)] }
                    .plus(tripBreadcrumbs.last())
            }
            // A trip without a start fix uses the first sampled breadcrumb.
            val startLatSnap = tripStartLat ?: sampled.firstOrNull()?.lat
            val startLonSnap = tripStartLon ?: sampled.firstOrNull()?.lon
            // The id equals endMs, which is also the parking time, so the geocode job below can
            // match the parking record by parkedAtMs.
            val trip = TripRecord(
                id = endMs,
                startedAtMs = tripStartMs,
                endedAtMs = endMs,
                distanceKm = km,
                durationMin = durMin,
                maxSpeedKmh = tripMaxSpeedKmh,
                startBatteryPct = tripStartBatteryPct,
                endBatteryPct = snapshot.batteryPercent,
                destination = tripDestination,
                startLat = startLatSnap,
                startLon = startLonSnap,
                endLat = endLat,
                endLon = endLon,
                breadcrumbs = sampled,
            )
            // Uses the same monitor as the @Synchronized record and update methods, so consuming
            // the queued label and photo and replacing the state happen without them running in
            // between.
            val (parkingToPersist, _) = synchronized(this) {
            val floorPillar = pendingFloorPillar.takeIf {
                // Example: a label detected 70 s before the park time is dropped. The queue is
                // cleared either way.
                it.isNotBlank() && (endMs - pendingFloorPillarAtMs) in 0L..60_000L
            }.orEmpty()
            pendingFloorPillar = ""
            pendingFloorPillarAtMs = 0L
            val pillarPhotoPath = pendingPillarPhotoPath.takeIf {
                it.isNotBlank() && (endMs - pendingPillarPhotoAtMs) in 0L..60_000L
            }.orEmpty()
            pendingPillarPhotoPath = ""
            pendingPillarPhotoAtMs = 0L
            // Without end coordinates, the previous parking record is kept.
            val parkingUpdated = if (endLat != null && endLon != null) {
                ParkingRecord(
                    lat = endLat,
                    lon = endLon,
                    parkedAtMs = endMs,
                    batteryPercent = snapshot.batteryPercent,
                    // 내비 목적지를 주차 메모로 사용
                    note = tripDestination ?: "",
                    // 주차 확정 전 60초 안에 감지된 층/기둥 표기·사진 자동 적용
                    floorPillar = floorPillar,
                    pillarPhotoPath = pillarPhotoPath,
                )
            } else {
                _state.value.lastParking
            }
            // The new trip is prepended, so the list stays newest-first, and pruning uses endMs as
            // the current time.
            val tripsNext = pruneTripsForRetention(listOf(trip) + _state.value.recentTrips, endMs)
            _state.value = TripAndParkingState(
                lastParking = parkingUpdated,
                recentTrips = tripsNext,
                isTripActive = false,
                activeDistanceKm = 0.0,
                activeDurationMin = 0,
            )
            // Queued under the lock, so saves keep the order of the state changes.
            persistAsync(parkingUpdated, tripsNext)
            Pair(parkingUpdated, tripsNext)
            }
            // The callback runs outside the lock; it gets a parking record only when end
            // coordinates exist.
            onTripEnded(trip, if (endLat != null && endLon != null) parkingToPersist else null)

            // 시작/종료 주소를 역지오코딩으로 채우고, 메모가 빈 주차 기록에도 종료 주소를 넣는다.
            if (reverseGeocodeResolver != null && scope != null) {
                val tid = trip.id
                // The end address is needed only when the trip has no navigation destination; the
                // start address is needed whenever start coordinates exist.
                val needEndAddr = endLat != null && endLon != null && tripDestination.isNullOrBlank()
                val needStartAddr = startLatSnap != null && startLonSnap != null
                if (needEndAddr || needStartAddr) {
                    scope.launch(Dispatchers.IO) {
                        // runCatching turns a failed lookup into null; if both results are blank,
                        // nothing changes.
                        val endLine = if (needEndAddr) {
                            runCatching { reverseGeocodeResolver(endLat!!, endLon!!) }.getOrNull()?.trim()
                        } else {
                            null
                        }
                        val startLine = if (needStartAddr) {
                            runCatching { reverseGeocodeResolver(startLatSnap!!, startLonSnap!!) }.getOrNull()?.trim()
                        } else {
                            null
                        }
                        if (endLine.isNullOrBlank() && startLine.isNullOrBlank()) return@launch
                        // State is re-read when the lookups finish, so changes made meanwhile are
                        // kept. Only blank fields are filled, and a trip already deleted or pruned
                        // is left unmatched.
                        synchronized(this@TripAndParkingRepository) {
                        val cur = _state.value
                        val pr = cur.lastParking
                        val newParking =
                            if (pr != null && pr.parkedAtMs == tid && pr.note.isBlank() && !endLine.isNullOrBlank()) {
                                pr.copy(note = endLine)
                            } else {
                                pr
                            }
                        val newTrips =
                            cur.recentTrips.map { row ->
                                if (row.id != tid) return@map row
                                row.copy(
                                    destination =
                                        if (row.destination.isNullOrBlank() && !endLine.isNullOrBlank()) {
                                            endLine
                                        } else {
                                            row.destination
                                        },
                                    startAddress =
                                        if (row.startAddress.isNullOrBlank() && !startLine.isNullOrBlank()) {
                                            startLine
                                        } else {
                                            row.startAddress
                                        },
                                )
                            }
                        _state.value = cur.copy(lastParking = newParking, recentTrips = newTrips)
                        persistAsync(newParking, newTrips)
                        }
                    }
                }
            }

            // Estimates tolls only for trips of at least 3.0 km (rounded) with a peak of at least
            // 55 km/h, using four sampled points at most.
            if (tripTollEstimator != null && scope != null && trip.distanceKm >= 3.0 &&
                trip.maxSpeedKmh >= 55 && sampled.size >= 2) {
                val tid = trip.id
                val points = buildTollSamplePoints(sampled)
                if (points.size >= 2) {
                    scope.launch(Dispatchers.IO) {
                        val toll = runCatching { tripTollEstimator(points) }.getOrNull()
                        // A null result, a failure, or a first value of 0 or less stores nothing;
                        // the first value is evToll and the second rawToll.
                        if (toll == null || toll.first <= 0) return@launch
                        val (evToll, rawToll) = toll
                        var updated: TripRecord? = null
                        synchronized(this@TripAndParkingRepository) {
                        val cur = _state.value
                        val newTrips =
                            cur.recentTrips.map { row ->
                                if (row.id != tid) return@map row
                                row.copy(estimatedTollWon = evToll, rawTollWon = rawToll).also { updated = it }
                            }
                        _state.value = cur.copy(recentTrips = newTrips)
                        persistAsync(cur.lastParking, newTrips)
                        }
                        // The callback fires only if the trip was still in recentTrips when the
                        // estimate arrived.
                        updated?.let { onTripTollEstimated?.invoke(it, evToll, rawToll) }
                    }
                }
            }
        } else {
            // History, parking and the queued label and photo stay untouched for a dropped trip.
            _state.update { it.copy(isTripActive = false, activeDistanceKm = 0.0, activeDurationMin = 0) }
        }
        // The GPS reference is not cleared here; the next trip start overwrites it.
        tripActive = false
        tripDistanceKm = 0.0
        tripMaxSpeedKmh = 0
        tripStartBatteryPct = null
        tripDestination = null
        tripStartLat = null
        tripStartLon = null
        tripBreadcrumbs = mutableListOf()
        lastBreadcrumbMs = 0L
        lastBreadcrumbLat = null
        lastBreadcrumbLon = null
        lastTickMs = 0L
        parkCandidateSinceMs = 0L
    }

    /** 자동 감지된 층/기둥 표기를 최근 주차에 붙이거나, 아직 주차 전이면 대기열에 둔다. */
    @Synchronized
    fun recordDetectedFloorPillar(floorPillar: String, nowMs: Long = System.currentTimeMillis()) {
        // Labels are trimmed and cut to 28 characters; blank input is ignored.
        val clean = floorPillar.trim().take(28)
        if (clean.isBlank()) return
        val cur = _state.value
        val last = cur.lastParking
        // 수동 저장이 이미 있으면 자동 감지가 덮어쓰지 않도록 차단
        if (last != null && (nowMs - last.parkedAtMs) in 0L..60_000L) {
            if (last.floorPillarManual) return
            val merged = last.copy(floorPillar = clean)
            val next = cur.copy(lastParking = merged)
            _state.value = next
            persistAsync(next.lastParking, next.recentTrips)
            pendingFloorPillar = ""
            pendingFloorPillarAtMs = 0L
            return
        }
        pendingFloorPillar = clean
        pendingFloorPillarAtMs = nowMs
    }

    /**
     * Same flow as the floor/pillar label, but with no manual-label guard and no length limit on
     * the path.
     */
    @Synchronized
    fun recordDetectedPillarPhoto(photoPath: String, nowMs: Long = System.currentTimeMillis()) {
        val clean = photoPath.trim()
        if (clean.isBlank()) return
        val cur = _state.value
        val last = cur.lastParking
        if (last != null && (nowMs - last.parkedAtMs) in 0L..60_000L) {
            val merged = last.copy(pillarPhotoPath = clean)
            val next = cur.copy(lastParking = merged)
            _state.value = next
            persistAsync(next.lastParking, next.recentTrips)
            pendingPillarPhotoPath = ""
            pendingPillarPhotoAtMs = 0L
            return
        }
        pendingPillarPhotoPath = clean
        pendingPillarPhotoAtMs = nowMs
    }

    /**
     * Sets the manual flag so detections within 60 s of parking no longer overwrite the label; a
     * blank label is stored as entered, and without any parking record nothing happens.
     */
    @Synchronized
    fun updateFloorPillarManual(floorPillar: String) {
        val cur = _state.value
        val last = cur.lastParking ?: return
        val clean = floorPillar.trim().take(28)
        val next = cur.copy(
            lastParking = last.copy(floorPillar = clean, floorPillarManual = true),
        )
        _state.value = next
        persistAsync(next.lastParking, next.recentTrips)
    }

    /**
     * 히스토리에서 trip id 로 1개 삭제. 현재 주차 기록(lastParking) 은 트립 히스토리 삭제와 독립.
     */
    @Synchronized
    fun deleteTrip(tripId: Long) {
        // An unknown id leaves the list unchanged, but it is still saved.
        val currentParking = _state.value.lastParking
        val trips = _state.value.recentTrips.filterNot { it.id == tripId }
        _state.value = _state.value.copy(recentTrips = trips)
        persistAsync(currentParking, trips)
    }

    /** 히스토리 전체 비움. 현재 주차 기록만 유지 (TripAndParkingState.lastParking 과 독립). */
    @Synchronized
    fun clearHistory() {
        // Only the trip list is emptied; the parking record is written back unchanged.
        val currentParking = _state.value.lastParking
        _state.value = _state.value.copy(recentTrips = emptyList())
        persistAsync(currentParking, emptyList())
    }

    /**
     * Trips are pruned against the current wall clock; a missing, blank or unreadable file leaves
     * the default state, and an unreadable one is first moved aside to a .bad file so the next
     * save does not overwrite it.
     */
    private fun loadFromDisk() {
        val f = storeFile ?: return
        try {
            if (!f.exists()) return
            val s = f.readText()
            if (s.isBlank()) return
            val persisted = json.decodeFromString(PersistedTripParking.serializer(), s)
            _state.value = TripAndParkingState(
                lastParking = persisted.lastParking,
                recentTrips = pruneTripsForRetention(persisted.recentTrips),
            )
        } catch (e: Throwable) {
            // 읽기/파싱 실패 시 기본 상태 유지, 원본은 다음 저장에 덮이지 않게 옮겨 둔다
            f.renameTo(File(f.parentFile, f.name + ".bad"))
        }
    }

    /**
     * Each call launches its own coroutine, which writes the given snapshot under persistLock,
     * pruned with the same rule used in memory, unless a newer snapshot was already written.
     */
    private fun persistAsync(parking: ParkingRecord?, trips: List<TripRecord>) {
        val f = storeFile ?: return
        val sc = scope ?: return
        val seq = persistSeq.incrementAndGet()
        sc.launch(Dispatchers.IO) {
            synchronized(persistLock) {
                if (seq < persistedSeq) return@launch
                persistedSeq = seq
                try {
                    val payload =
                        json.encodeToString(
                            PersistedTripParking.serializer(),
                            // in-memory 와 동일한 prune 규칙
                            PersistedTripParking(parking, pruneTripsForRetention(trips)),
                        )
                    // The payload goes to a sibling temp file first, then a rename replaces the
                    // store; if the rename fails, the store is written directly.
                    val tmp = File(f.parentFile, f.name + ".tmp")
                    tmp.writeText(payload)
                    if (!tmp.renameTo(f)) {
                        f.writeText(payload)
                        tmp.delete()
                    }
                } catch (e: Throwable) {
                    // 저장 실패는 무시
                }
            }
        }
    }

    companion object {
        /**
         * Keeps at most 1 500 trips, ending within the last 365 days.
         */
        private const val MAX_RETAINED_TRIPS = 1_500
        private const val RETENTION_MS: Long = 365L * 24L * 60L * 60L * 1_000L

        /**
         * Relies on lists being newest-first, as finalizeTrip builds them, so take keeps the most
         * recent trips.
         */
        private fun pruneTripsForRetention(
            trips: List<TripRecord>,
            nowMs: Long = System.currentTimeMillis(),
        ): List<TripRecord> {
            val cutoff = nowMs - RETENTION_MS
            return trips
                .asSequence()
                .filter { it.endedAtMs >= cutoff }
                .take(MAX_RETAINED_TRIPS)
                .toList()
        }

        /**
         * Great-circle distance on a sphere of radius 6 371 000 m; 0.001° of latitude gives about
         * 111.2 m, and coerceIn keeps rounding from pushing asin past 1.
         */
        private fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a =
                sin(dLat / 2).pow(2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * r * asin(sqrt(a.coerceIn(0.0, 1.0)))
        }
    }

    /**
     * Four or fewer crumbs are passed as they are; otherwise first, one-third, two-thirds and last
     * are used, so 120 crumbs give indices 0, 40, 80 and 119.
     */
    private fun buildTollSamplePoints(crumbs: List<TripPoint>): List<Pair<Double, Double>> {
        if (crumbs.size <= 4) return crumbs.map { it.lat to it.lon }
        val mid1 = crumbs.size / 3
        val mid2 = (crumbs.size * 2) / 3
        return listOf(
            crumbs.first().lat to crumbs.first().lon,
            crumbs[mid1].lat to crumbs[mid1].lon,
            crumbs[mid2].lat to crumbs[mid2].lon,
            crumbs.last().lat to crumbs.last().lon,
        )
    }

}
