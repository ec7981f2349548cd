/*
 * Turns a stream of instrument snapshots into automation events and runs the user's enabled LOCAL
 * rules against them. onSnapshot is the single entry point: it advances the trip, destination,
 * battery and saved-place trackers, and each detected event goes to dispatchTrigger with an event
 * key that names that occurrence. dispatchTrigger applies per-event dedup, per-rule cooldown,
 * place filters and conditions. executeActions then speaks through onSpeakBriefing, sets the
 * banner flow, emits charger events or calls the smart-home callback, and writes a log entry to
 * the repository. All tracker state sits in plain mutable fields with no locking, so snapshots
 * must arrive one call at a time and in time order.
 */
package kr.velvabex.cluster.automation

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.location.GeoMath

/**
 * clockMs supplies the time for trip timers, cooldowns and log throttling. nowKstProvider supplies
 * the Asia/Seoul wall-clock time that time_window and days_of_week conditions read. Both can be
 * replaced to drive the engine with fixed times. onSmartHomeAction may be null; SMARTHOME_SIGNAL
 * actions then call nothing but are still logged as executed.
 */
class LocalAutomationEngine(
    private val repository: AutomationRepository,
    private val onSpeakBriefing: (String) -> Unit,
    private val onSmartHomeAction: ((AutomationRule, AutomationAction, String) -> Unit)? = null,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val nowKstProvider: () -> ZonedDateTime = { ZonedDateTime.now(ZoneId.of("Asia/Seoul")) }
) {
    // Holds at most one banner. Each LOCAL_NOTIFY or SUGGEST_SENTRY_NOTIFY action overwrites the
    // previous value, and dismissBanner resets it to null.
    private val _banner = MutableStateFlow<AutomationBanner?>(null)
    val banner: StateFlow<AutomationBanner?> = _banner.asStateFlow()

    // OPEN_OPTIMAL_CHARGER 액션이 실행되면 구독자에게 알리는 이벤트.
    //   replay 없이 버퍼 4개를 둔다.
    private val _openOptimalChargerEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val openOptimalChargerEvents: SharedFlow<Unit> = _openOptimalChargerEvents.asSharedFlow()

    // True between a detected trip start and trip end. While it is false only the start detector
    // runs, and BATTERY_BELOW is dispatched only while it is true.
    private var drivingActive = false
    // Counts trips. Its value goes into the trip_, end_, rem_, bat_ and dest_arrive_ keys, so
    // those events can fire again once in each new trip.
    private var tripSeq = 0
    // Time the speed first reached 8 km/h in the current run, or 0 when not moving; 0 is the "not
    // started" sentinel.
    private var movingSinceMs = 0L
    // Time the speed first read 0 during a trip, or 0 while the car moves; it drives the 120 s
    // long-stop trip end.
    private var stoppedSinceMs = 0L
    // Gear of the previous snapshot, compared with the current one to catch the shift into P.
    // Starting at P means a first snapshot already in P does not count as a shift.
    private var lastGear: Gear = Gear.P
    // Destination whose arrival already fired, so a car parked at the destination fires
    // DEST_ARRIVE once. It is cleared at trip start and when a new destination is set.
    private var arrivedAnnouncedFor: String? = null
    // Last non-blank trimmed destination, compared with each snapshot to detect DEST_SET.
    private var lastDestination: String? = null
    // 목적지 날씨 안내를 이미 발화한 목적지.
    private var lastDestWeatherAnnouncedFor: String? = null
    // 목적지가 새로 설정될 때(값이 바뀌거나 비었다가 다시 채워질 때)만 증가한다.
    //   목적지 설정·목적지 날씨 이벤트 키에 넣어 재설정도 새 이벤트로 본다.
    private var destSetSeq = 0
    // 이미 발화한 이벤트 키(규칙id:이벤트키). 한 이벤트당 규칙별 1회만 실행하는 dedup.
    private val firedEventKeys = HashSet<String>()

    // --- 저장 장소(집/회사/즐겨찾기) 진입·이탈 추적 ---
    //   현재 차량 위치가 어떤 SavedPlace의 radiusM 안에 있는지 매 스냅마다 평가해, 직전
    //   평가와 비교했을 때 새로 들어온 장소 / 새로 나간 장소를 식별해 PLACE_ARRIVE /
    //   PLACE_LEAVE 트리거로 발사한다.
    //   - lastInsidePlaceIds: 직전 평가 시점에 차량이 들어가 있던 장소 id 집합.
    //   - placeTrackerInitialized: 첫 평가는 진입/이탈 어느 쪽도 발화하지 않고 기준 상태만 기록한다.
    private var lastInsidePlaceIds: Set<String> = emptySet()
    private var placeTrackerInitialized = false
    // 장소 진입/이탈 이벤트 키용 증가 시퀀스. 전환마다 증가해 재진입/재이탈도 새 이벤트로 본다.
    private var placeTransitionSeq = 0
    // 직전 평가 시점의 장소 id 집합. 새로 추가된 장소를 진입으로 오인하지 않도록 쓴다.
    private var knownPlaceIds: Set<String> = emptySet()

    // Time each rule id last executed, kept across trips. A missing entry reads as 0, so a rule
    // that never ran passes any cooldown.
    private val lastRuleRunMs = mutableMapOf<String, Long>()
    private val CONDITION_LOG_TIME_MS = 15000L
    // Last time a SKIPPED log was written per rule:event key, so at most one such log is written
    // every CONDITION_LOG_TIME_MS (15 s). It is cleared at trip start.
    private val lastConditionFailMs = mutableMapOf<String, Long>()

    fun dismissBanner() { _banner.value = null }

    // Rules are re-read from the repository on every snapshot, so edits take effect on the next
    // one. Steps run in a fixed order: trip, destination set, destination weather, arrival,
    // remaining distance, battery, places. A trip start therefore resets dedup before the other
    // events in the same snapshot are checked.
    fun onSnapshot(snap: InstrumentSnapshot) {
        val nowMs = clockMs()
        val automationState = repository.state.value
        val rules = automationState.rules
        val localRules = rules.filter { it.enabled && it.runner == AutomationRunner.LOCAL }
        // With no enabled LOCAL rule nothing is dispatched. The trip, destination and place
        // trackers still advance, so enabling a rule later does not replay events that already
        // happened.
        if (localRules.isEmpty()) {
            updateSessionTrackersOnly(snap, automationState.places, nowMs)
            return
        }

        if (!drivingActive) {
            // A trip starts once the speed stays at or above 8 km/h for 3 s. Example: a 10 km/h
            // reading at t=1000 ms sets movingSinceMs, and a reading at t=4000 ms that is still at
            // least 8 km/h starts the trip. Any reading below 8 resets the timer.
            if (snap.speedKmh >= 8) {
                if (movingSinceMs == 0L) movingSinceMs = nowMs
                if (nowMs - movingSinceMs >= 3000L) {
                    drivingActive = true
                    tripSeq += 1
                    stoppedSinceMs = 0L
                    arrivedAnnouncedFor = null
                    // Clearing the fired keys and log throttling makes each trip a fresh dedup
                    // scope. Keys that carry no trip number, such as dest_set_, can fire again
                    // after this.
                    firedEventKeys.clear()
                    lastConditionFailMs.clear()
                    dispatchTrigger(AutomationTriggerType.TRIP_START, snap, automationState.places, localRules, "trip_$tripSeq", nowMs)
                }
            } else {
                movingSinceMs = 0L
            }
        } else {
            // A trip ends in one of two ways: with a Tesla connected, a shift into P from another
            // gear; otherwise, speed 0 held for 120 s. The long-stop check is computed before
            // stoppedSinceMs is updated and needs it to be non-zero already, so the first
            // zero-speed snapshot only starts the timer.
            val endedByParkTesla = snap.teslaConnected && lastGear != Gear.P && snap.gear == Gear.P
            val endedByLongStop = !snap.teslaConnected && snap.speedKmh == 0 && stoppedSinceMs > 0L && nowMs - stoppedSinceMs >= 120_000L
            if (snap.speedKmh == 0) {
                if (stoppedSinceMs == 0L) stoppedSinceMs = nowMs
            } else {
                stoppedSinceMs = 0L
            }
            if (endedByParkTesla || endedByLongStop) {
                drivingActive = false
                movingSinceMs = 0L
                stoppedSinceMs = 0L
                dispatchTrigger(AutomationTriggerType.TRIP_END, snap, automationState.places, localRules, "end_$tripSeq", nowMs)
            }
        }
        // Must run after both trip checks so that the next snapshot compares against this gear.
        lastGear = snap.gear

        // Null, empty and blank destinations all count as no destination.
        val dest = snap.routeDestination?.trim().orEmpty().ifBlank { null }
        // DEST_SET: 목적지가 이전과 달라지거나, 비었다가 다시 채워진 경우에 발화한다.
        if (dest != null && dest != lastDestination) {
            lastDestination = dest
            // destSetSeq makes each new setting a distinct key. Setting A, clearing it and setting
            // A again gives dest_set_A_1 and then dest_set_A_2, so the second setting fires again.
            destSetSeq += 1
            lastDestWeatherAnnouncedFor = null
            arrivedAnnouncedFor = null
            dispatchTrigger(AutomationTriggerType.DEST_SET, snap, automationState.places, localRules, "dest_set_${dest}_$destSetSeq", nowMs)
        } else if (dest == null) {
            lastDestination = null
            lastDestWeatherAnnouncedFor = null
        }

        // 목적지 날씨가 나중에 도착하면, 아직 실행되지 않은 목적지 날씨 안내 규칙을 다시 발화한다.
        if (dest != null && lastDestWeatherAnnouncedFor != dest && snap.destWeatherLabel != null) {
            // Selects DEST_SET rules that have a TTS_DEST_WEATHER action and have no fired entry
            // under this destination's dest_set_ or dest_weather key. This covers rules that dispatchTrigger
            // held back on the dest_set_ event because no weather label was present. Setting
            // lastDestWeatherAnnouncedFor stops this check from repeating on every later snapshot
            // for the same destination.
            val pendingDestWeatherRules = localRules.filter { rule ->
                rule.trigger.type == AutomationTriggerType.DEST_SET &&
                    rule.actions.any { it.type == "TTS_DEST_WEATHER" } &&
                    "${rule.id}:dest_weather_${dest}_$destSetSeq" !in firedEventKeys &&
                    "${rule.id}:dest_set_${dest}_$destSetSeq" !in firedEventKeys
            }
            if (pendingDestWeatherRules.isNotEmpty()) {
                lastDestWeatherAnnouncedFor = dest
                dispatchTrigger(AutomationTriggerType.DEST_SET, snap, automationState.places, pendingDestWeatherRules, "dest_weather_${dest}_$destSetSeq", nowMs)
            }
        }

        val rem = snap.routeDistanceKm
        // Arrival needs a known remaining distance of at most 0.15 km and a stopped car.
        // arrivedAnnouncedFor limits it to once per destination until the destination changes or a
        // new trip starts.
        if (dest != null && rem != null && rem <= 0.15 && snap.speedKmh == 0 && arrivedAnnouncedFor != dest) {
            arrivedAnnouncedFor = dest
            dispatchTrigger(AutomationTriggerType.DEST_ARRIVE, snap, automationState.places, localRules, "dest_arrive_${dest}_$tripSeq", nowMs)
        }
        // Remaining-distance rules only run above 0.2 km, which leaves a gap above the 0.15 km
        // arrival zone. A rule with remainingKm 5 matches at 4.8 km. The key carries destination
        // and trip, so each rule fires at most once per destination per trip even as the distance
        // keeps shrinking.
        if (dest != null && rem != null && rem > 0.2) {
            val remainRules = localRules.filter { it.trigger.type == AutomationTriggerType.DEST_REMAINING_KM && rem <= it.trigger.remainingKm }
            if (remainRules.isNotEmpty()) {
                dispatchTrigger(AutomationTriggerType.DEST_REMAINING_KM, snap, automationState.places, remainRules, "rem_${dest}_$tripSeq", nowMs)
            }
        }

        val batt = snap.batteryPercent
        // Battery rules match when batt <= batteryPct, for example 18% against 20. The bat_ key is
        // per trip, so each rule fires at most once per trip even if the level stays low.
        if (batt != null && drivingActive) {
            val batteryRules = localRules.filter { it.trigger.type == AutomationTriggerType.BATTERY_BELOW && batt <= it.trigger.batteryPct }
            if (batteryRules.isNotEmpty()) {
                dispatchTrigger(AutomationTriggerType.BATTERY_BELOW, snap, automationState.places, batteryRules, "bat_$tripSeq", nowMs)
            }
        }

        updateAndDispatchPlaceGeofence(snap, automationState.places, localRules, nowMs, dispatch = true)
    }

    // Works out which saved places contain the car, compares the result with the previous one, and
    // dispatches PLACE_ARRIVE and PLACE_LEAVE for the differences. With dispatch false it only
    // updates the baseline.
    private fun updateAndDispatchPlaceGeofence(
        snap: InstrumentSnapshot,
        places: List<SavedPlace>,
        localRules: List<AutomationRule>,
        nowMs: Long,
        dispatch: Boolean
    ) {
        val carLat = snap.currentLat
        val carLon = snap.currentLon
        // Missing or non-finite coordinates leave all tracking state untouched, so a change that
        // happened during a GPS gap is reported on the next valid fix.
        if (carLat == null || carLon == null || !carLat.isFinite() || !carLon.isFinite()) return
        if (places.isEmpty()) {
            // 장소가 하나도 없으면 추적 상태를 초기화한다.
            lastInsidePlaceIds = emptySet()
            knownPlaceIds = emptySet()
            return
        }
        val currentPlaceIds = places.map { it.id }.toSet()
        // knownPlaceIds 에 없는 id = 막 추가된 장소: 추가 순간 이미 지오펜스 안에 있던
        //   차량을 "도착"으로 취급해 발화하지 않는다.
        val newPlaceIds = currentPlaceIds - knownPlaceIds
        // "안쪽" 판정 히스테리시스: 이미 안에 있다고 기록된 장소는 판정 반경을 80m
        //   넓혀서, GPS 지터로 경계선을 넘나들 때 이탈→진입이 반복 발화하지 않게 한다.
        //   새로 들어오는 판정은 radiusM 그대로.
        val currentInside = mutableSetOf<String>()
        for (p in places) {
            val dist = GeoMath.distanceM(carLat, carLon, p.lat, p.lon)
            // Example with radiusM 200: a car already inside stays inside up to 280 m away, but a
            // car outside must come within 200 m to count as entering.
            val stillInside = p.id in lastInsidePlaceIds && dist <= p.radiusM + 80.0
            val newlyInside = dist <= p.radiusM
            if (stillInside || newlyInside) currentInside.add(p.id)
        }

        // The first evaluation that has coordinates and at least one place only records the
        // baseline, so a car that starts inside a place produces no arrival.
        if (!placeTrackerInitialized) {
            placeTrackerInitialized = true
            lastInsidePlaceIds = currentInside
            knownPlaceIds = currentPlaceIds
            return
        }

        // Places added since the previous evaluation are excluded, so saving the current spot as a
        // place does not fire an arrival.
        val entered = (currentInside - lastInsidePlaceIds) - newPlaceIds
        // 이탈: 직전엔 안이었지만 지금은 바깥인 장소. 삭제된 장소는 제외한다.
        val left = (lastInsidePlaceIds - currentInside).filter { it in currentPlaceIds }

        // The baseline is updated before dispatch, and also when dispatch is false, so each
        // transition is reported at most once.
        lastInsidePlaceIds = currentInside
        knownPlaceIds = currentPlaceIds
        if (!dispatch) return

        val placeById = places.associateBy { it.id }
        for (id in entered) {
            val place = placeById[id] ?: continue
            // Incrementing on every transition gives each arrival or departure a unique key, so
            // firedEventKeys never blocks a later re-entry. Repeats are limited only by the rule's
            // cooldown.
            placeTransitionSeq += 1
            dispatchTrigger(
                AutomationTriggerType.PLACE_ARRIVE,
                snap,
                places,
                localRules,
                "place_arrive_${place.id}_$placeTransitionSeq",
                nowMs,
                overrideMatchedPlace = place
            )
        }
        for (id in left) {
            val place = placeById[id] ?: continue
            placeTransitionSeq += 1
            dispatchTrigger(
                AutomationTriggerType.PLACE_LEAVE,
                snap,
                places,
                localRules,
                "place_leave_${place.id}_$placeTransitionSeq",
                nowMs,
                overrideMatchedPlace = place
            )
        }
    }

    // Mirrors the trip detector in onSnapshot without dispatching or clearing dedup state. Here
    // the end checks run only while the speed is 0, so a Tesla shift into P is seen only on a
    // zero-speed snapshot. lastDestination is overwritten directly, so a destination already set
    // when rules get enabled does not later fire DEST_SET.
    private fun updateSessionTrackersOnly(snap: InstrumentSnapshot, places: List<SavedPlace>, nowMs: Long) {
        if (!drivingActive) {
            if (snap.speedKmh >= 8) {
                if (movingSinceMs == 0L) movingSinceMs = nowMs
                if (nowMs - movingSinceMs >= 3000L) {
                    drivingActive = true
                    tripSeq += 1
                    stoppedSinceMs = 0L
                }
            } else {
                movingSinceMs = 0L
            }
        } else {
            if (snap.speedKmh == 0) {
                if (stoppedSinceMs == 0L) stoppedSinceMs = nowMs
                val endedByParkTesla = snap.teslaConnected && lastGear != Gear.P && snap.gear == Gear.P
                val endedByLongStop = !snap.teslaConnected && nowMs - stoppedSinceMs >= 120_000L
                if (endedByParkTesla || endedByLongStop) {
                    drivingActive = false
                    movingSinceMs = 0L
                    stoppedSinceMs = 0L
                }
            } else {
                stoppedSinceMs = 0L
            }
        }
        lastGear = snap.gear
        val dest = snap.routeDestination?.trim().orEmpty().ifBlank { null }
        lastDestination = dest
        // 실행할 규칙이 없어도 장소 추적 상태는 갱신하고, 디스패치만 건너뛴다.
        updateAndDispatchPlaceGeofence(snap, places, emptyList(), nowMs, dispatch = false)
    }

    // Runs one event against the given rules in list order. A rule is skipped if its trigger type
    // differs or its rule:eventKey already fired; it then goes through the cooldown, the place
    // filter and the conditions. Only a rule that passes all of these is marked fired and
    // executed. Skips leave the key unmarked, so a later call can retry the same event key.
    private fun dispatchTrigger(
        triggerType: AutomationTriggerType,
        snap: InstrumentSnapshot,
        places: List<SavedPlace>,
        rules: List<AutomationRule>,
        eventKey: String,
        nowMs: Long,
        overrideMatchedPlace: SavedPlace? = null
    ) {
        // 호출 측이 장소를 지정하면 그대로 쓰고, 아니면 현재 좌표 기준으로 조회한다.
        val resolvedPlace = overrideMatchedPlace ?: findCurrentPlace(snap.currentLat, snap.currentLon, places)
        for (rule in rules) {
            if (rule.trigger.type != triggerType) continue
            if ("${rule.id}:$eventKey" in firedEventKeys) continue
            val lastRan = lastRuleRunMs[rule.id] ?: 0L
            // A cooldownMin of 0 disables the cooldown. Example: a 10 min cooldown with 150 000 ms
            // elapsed gives (600 000 − 150 000 + 59 999) / 60 000 = 8, which is the remaining 7.5
            // minutes rounded up. The result is never below 1.
            if (rule.cooldownMin > 0 && nowMs - lastRan < rule.cooldownMin * 60_000L) {
                // 같은 규칙·이벤트의 쿨다운 스킵 기록은 15초에 한 번만 남긴다.
                val logFailKey = "${rule.id}:$eventKey"
                val lastFail = lastConditionFailMs[logFailKey] ?: 0L
                if (nowMs - lastFail >= CONDITION_LOG_TIME_MS) {
                    lastConditionFailMs[logFailKey] = nowMs
                    val elapsed = nowMs - lastRan
                    val remainMin = ((rule.cooldownMin * 60_000L - elapsed + 59_999L) / 60_000L).coerceAtLeast(1L)
                    repository.appendLocalLog(
                        rule.id,
                        rule.name,
                        "SKIPPED",
                        "쿨다운(${rule.cooldownMin}분) 대기 중(약 ${remainMin}분 남음)이라 건너뜀",
                        eventKey
                    )
                }
                continue
            }

            // Only TRIP_END, DEST_ARRIVE, PLACE_ARRIVE and PLACE_LEAVE are checked against the
            // rule's placeType or placeId. The null result for every other trigger means no place
            // filter applies.
            val placeFilterSkip = when (triggerType) {
                AutomationTriggerType.TRIP_END,
                AutomationTriggerType.DEST_ARRIVE,
                AutomationTriggerType.PLACE_ARRIVE,
                AutomationTriggerType.PLACE_LEAVE -> !matchesPlaceFilter(
                    rule.trigger.placeType,
                    resolvedPlace,
                    rule.trigger.placeId
                )
                else -> null
            }
            if (placeFilterSkip == true) {
                // 장소 진입·이탈 트리거의 불일치는 기록하지 않는다.
                if (triggerType == AutomationTriggerType.TRIP_END || triggerType == AutomationTriggerType.DEST_ARRIVE) {
                    val logFailKey = "${rule.id}:$eventKey"
                    val lastFail = lastConditionFailMs[logFailKey] ?: 0L
                    if (nowMs - lastFail >= CONDITION_LOG_TIME_MS) {
                        lastConditionFailMs[logFailKey] = nowMs
                        val placeDesc = rule.trigger.placeName.ifBlank {
                            when (rule.trigger.placeType.uppercase(Locale.US)) {
                                "OUTSIDE_SAVED" -> "저장 장소 밖"
                                "HOME" -> "집"
                                "WORK" -> "회사"
                                "FAVORITE" -> "즐겨찾기 장소"
                                else -> rule.trigger.placeType
                            }
                        }
                        repository.appendLocalLog(
                            rule.id,
                            rule.name,
                            "SKIPPED",
                            "지정 장소($placeDesc) 조건에 맞지 않아 건너뜀",
                            eventKey
                        )
                    }
                }
                continue
            }

            val failReason = evaluateConditions(rule.conditions, snap, resolvedPlace)
            if (failReason == null) {
                val hasDestWeatherAction = rule.actions.any { it.type == "TTS_DEST_WEATHER" }
                val isDestSetEvent = eventKey.startsWith("dest_set_")
                // On a dest_set_ event with no destination weather yet, the rule stays unfired and
                // is not stamped for cooldown. The destination-weather block in onSnapshot can
                // then fire it once the label arrives.
                if (hasDestWeatherAction && snap.destWeatherLabel == null && isDestSetEvent) {
                    continue
                }

                // The rule is marked fired and cooldown-stamped before its actions run, so it
                // counts as run whatever the actions do.
                firedEventKeys += "${rule.id}:$eventKey"
                lastRuleRunMs[rule.id] = nowMs

                executeActions(rule, snap, resolvedPlace, eventKey)
            } else {
                // 조건 미충족은 SKIPPED 로 기록 — 같은 규칙·이벤트는 15초에 한 번만 남긴다.
                val logFailKey = "${rule.id}:$eventKey"
                val lastFail = lastConditionFailMs[logFailKey] ?: 0L
                if (nowMs - lastFail >= CONDITION_LOG_TIME_MS) {
                    lastConditionFailMs[logFailKey] = nowMs
                    repository.appendLocalLog(rule.id, rule.name, "SKIPPED", failReason, eventKey)
                }
            }
        }
    }

    // Returns the saved place whose radius contains the point, choosing the nearest centre when
    // radii overlap. Example: at 50 m from a place with radius 100 and 30 m from one with radius
    // 300, the second is returned. No hysteresis applies here, unlike in the geofence tracker.
    internal fun findCurrentPlace(lat: Double?, lon: Double?, places: List<SavedPlace>): SavedPlace? {
        if (lat == null || lon == null || places.isEmpty()) return null
        return places
            .mapNotNull { p ->
                val d = GeoMath.distanceM(lat, lon, p.lat, p.lon)
                if (d <= p.radiusM) p to d else null
            }
            .minByOrNull { it.second }
            ?.first
    }

    // OUTSIDE_SAVED passes only when no place matched. ANY, empty and any unrecognised type always
    // pass. HOME, WORK and FAVORITE compare the matched place's type, and the filter string is
    // upper-cased first, so its letter case does not matter.
    internal fun matchesPlaceFilter(placeType: String, matchedPlace: SavedPlace?, placeId: String = ""): Boolean {
        // placeId가 지정되면 그 장소 id와 정확히 비교하고, 비어 있으면 placeType 기준으로 판정한다.
        if (placeId.isNotBlank()) return matchedPlace?.id == placeId
        return when (placeType.uppercase(Locale.US)) {
            "HOME" -> matchedPlace?.type == SavedPlaceType.HOME
            "WORK" -> matchedPlace?.type == SavedPlaceType.WORK
            "FAVORITE" -> matchedPlace?.type == SavedPlaceType.FAVORITE
            "OUTSIDE_SAVED" -> matchedPlace == null
            "ANY", "" -> true
            else -> true
        }
    }

    // Returns the reason text of the first failing condition, or null when all pass. An empty list
    // passes, and so do unknown condition types. Missing values fall back to defaults: 30% for
    // battery, 28 ℃ and 3 ℃ for temperature, and 21 to 6 for time_window.
    private fun evaluateConditions(
        conditions: List<AutomationCondition>,
        snap: InstrumentSnapshot,
        matchedPlace: SavedPlace?
    ): String? {
        val nowKst = nowKstProvider()
        val isoDay = nowKst.dayOfWeek.value
        val hour = nowKst.hour
        for (c in conditions) {
            when (c.type) {
                "battery_above" -> {
                    val batt = snap.batteryPercent ?: return "배터리 정보 없음"
                    val limit = c.value ?: 30
                    if (batt < limit) return "배터리 ${batt}% < 조건 ${limit}% 이상"
                }
                "battery_below" -> {
                    // 잔량이 value 이하일 때만 통과.
                    val batt = snap.batteryPercent ?: return "배터리 정보 없음"
                    val limit = c.value ?: 30
                    if (batt > limit) return "배터리 ${batt}% > 조건 ${limit}% 이하"
                }
                "temp_above" -> {
                    val t = snap.weatherTempC ?: return "현재 기온 정보 없음"
                    val limit = c.value ?: 28
                    if (t < limit) return "외기 ${t.toInt()}℃ < 조건 ${limit}℃ 이상"
                }
                "temp_below" -> {
                    val t = snap.weatherTempC ?: return "현재 기온 정보 없음"
                    val limit = c.value ?: 3
                    if (t > limit) return "외기 ${t.toInt()}℃ > 조건 ${limit}℃ 이하"
                }
                "time_window" -> {
                    val start = c.startHour ?: 21
                    val end = c.endHour ?: 6
                    // The window is half-open: 9–18 covers 9:00 through 17:59. When start is
                    // greater than end it wraps past midnight, so 21–6 covers hours 21–23 and 0–5.
                    // Equal start and end select no hour.
                    val inWindow = if (start <= end) hour in start until end else hour >= start || hour < end
                    if (!inWindow) return "현재 ${hour}시 (${start}시~${end}시 외)"
                }
                "place_not" -> if (matchesPlaceFilter(c.placeType, matchedPlace)) return "${placeLabel(c.placeType)} 제외 조건"
                "place_is" -> if (!matchesPlaceFilter(c.placeType, matchedPlace)) return "${placeLabel(c.placeType)} 위치 아님"
                "days_of_week" -> {
                    // isoDay runs from 1 for Monday to 7 for Sunday. An empty day list accepts
                    // every day.
                    if (c.days.isNotEmpty() && isoDay !in c.days) return "설정 요일 아님"
                }
                "precip_any" -> {
                    // 현재 날씨 라벨에 "비" 또는 "눈"이 들어 있으면 강수로 본다.
                    val label = snap.weatherLabel.orEmpty()
                    val hasPrecip = label.contains("비") || label.contains("눈")
                    if (!hasPrecip) return "현재 날씨($label) 비·눈 아님"
                }
            }
        }
        return null
    }

    // Runs every action of the rule in order and writes one EXECUTED log that joins the parts that
    // ran. A rule with no recognised action still logs a plain completion.
    private fun executeActions(rule: AutomationRule, snap: InstrumentSnapshot, matchedPlace: SavedPlace?, eventKey: String) {
        val executedParts = mutableListOf<String>()

        // 음성 안내는 경고 상태가 NORMAL일 때만 낸다.
        val allowSideEffects = (snap.alertState == AlertState.NORMAL)

        // Only the speech calls depend on allowSideEffects; banners, charger events and smart-home
        // calls run in any alert state. TTS_CUSTOM is listed in the log only when spoken, while
        // the other speech actions are listed even when speech was suppressed.
        for (a in rule.actions) {
            when (a.type) {
                "TTS_CUSTOM" -> {
                    val message = a.text.trim()
                    if (message.isNotBlank() && allowSideEffects) {
                        onSpeakBriefing(message)
                        executedParts += "맞춤 음성 안내"
                    }
                }
                "TTS_TRIP_SUMMARY" -> {
                    // Uses the place resolved for the event, so a trip that ends inside a saved
                    // place names it; otherwise a generic trip-finished sentence is used.
                    val place = matchedPlace?.name?.let { "${it}에 도착했습니다. " } ?: "주행을 마쳤습니다. "
                    val batt = snap.batteryPercent?.let { "남은 배터리는 ${it}퍼센트입니다." } ?: ""
                    if (allowSideEffects) {
                        onSpeakBriefing((place + batt).trim())
                    }
                    executedParts += "주행 요약 안내"
                }
                "LOCAL_NOTIFY" -> {
                    val id = "ban_${System.currentTimeMillis()}"
                    val title = a.title.ifBlank { rule.name }
                    val body = a.body.ifBlank { rule.summary() }
                    _banner.value = AutomationBanner(id, title, body, false)
                    executedParts += "앱 알림"
                }
                "TTS_START_BRIEFING" -> {
                    val w = snap.weatherLabel.orEmpty()
                    val t = snap.weatherTempC?.toInt()
                    val weather = if (w.isNotBlank() && t != null) "현재 날씨 ${w} ${t}도, " else ""
                    val batt = snap.batteryPercent?.let { "배터리 ${it}퍼센트입니다." } ?: "안전운전 하세요."
                    val warn = snap.weatherWarn?.takeIf { it.isNotBlank() }?.let { " $it 주의하세요." } ?: ""
                    val text = "주행을 시작합니다. $weather$batt$warn".trim()
                    if (allowSideEffects) {
                        onSpeakBriefing(text)
                    }
                    executedParts += "출발 브리핑"
                }
                "TTS_DEST_WEATHER" -> {
                    val dest = snap.routeDestination ?: "목적지"
                    // Destination weather falls back to the current weather and then to a fixed
                    // label. The temperature is left out of the sentence when neither source has
                    // one.
                    val label = snap.destWeatherLabel ?: snap.weatherLabel ?: "맑음"
                    val temp = (snap.destWeatherTempC ?: snap.weatherTempC)?.toInt()
                    val base = if (temp != null) {
                        "$dest 날씨는 $label, 기온은 ${temp}도입니다."
                    } else {
                        "$dest 날씨는 ${label}입니다."
                    }
                    val advice = if (label.contains("눈")) " 눈이 오니 우산 챙기시고 미끄러운 길 조심하세요."
                                 else if (label.contains("비")) " 우산 꼭 챙겨 주세요."
                                 else ""
                    val text = base + advice
                    if (allowSideEffects) {
                        onSpeakBriefing(text)
                    }
                    executedParts += "목적지 날씨 안내"
                }
                "SUGGEST_SENTRY_NOTIFY" -> {
                    _banner.value = AutomationBanner(
                        "ban_${System.currentTimeMillis()}",
                        "센트리 모드를 켤까요?",
                        "외부 야간 정차가 감지됐습니다. 원하면 아래 버튼으로 바로 켤 수 있어요.",
                        true
                    )
                    executedParts += "센트리 제안 알림"
                }
                "OPEN_OPTIMAL_CHARGER" -> {
                    // 구독자에게 최적 충전소 열기 이벤트를 보낸다.
                    _openOptimalChargerEvents.tryEmit(Unit)
                    // tryEmit does not suspend. With no subscriber the event is dropped, and if
                    // subscribers lag with all 4 buffer slots full it returns false and the event
                    // is lost. The log still records the action.
                    executedParts += "최적 충전소 추천"
                }
                "SMARTHOME_SIGNAL" -> {
                    // The callback receives the rule, the action and the event key. When it is
                    // null nothing is called, but the action is still logged.
                    onSmartHomeAction?.invoke(rule, a, eventKey)
                    executedParts += if (a.title.isNotBlank()) "스마트홈 신호(${a.title})" else "스마트홈 신호 알림"
                }
            }
        }
        val resultSummary = if (executedParts.isEmpty()) "실행 완료" else executedParts.joinToString(" + ") + " 완료"
        repository.appendLocalLog(rule.id, rule.name, "EXECUTED", resultSummary, eventKey)
    }
}
