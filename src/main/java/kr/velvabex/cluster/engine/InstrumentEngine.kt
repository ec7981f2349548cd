/*
 * The instrument engine: takes position fixes (Android GPS, the admin mock route drive or the
 * simulator), smooths heading, looks up nearby points of interest, resolves the one alert to show,
 * follows turn-by-turn guidance and vehicle telemetry, and publishes it all as one
 * InstrumentSnapshot that the dashboard, the cluster phone link and Android Auto read. Each
 * snapshot also goes to AlertNotifier, which speaks or beeps through AlertSoundPlayer.
 */
package kr.velvabex.cluster.engine

import android.content.Context
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.velvabex.cluster.alert.AlertNotifier
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.ble.BleClusterLink
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.model.MapHazardPin
import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.core.settings.AlertAudioMode
import kr.velvabex.cluster.core.settings.AlertItemKey
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.DualAudioTarget
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.core.settings.effectivePersonaId
import kr.velvabex.cluster.kakao.KakaoSafetyEngine
import kr.velvabex.cluster.location.AndroidLocationSource
import kr.velvabex.cluster.location.GeoMath
import kr.velvabex.cluster.location.HeadingSmoother
import kr.velvabex.cluster.location.LocationFix
import kr.velvabex.cluster.location.LocationSource
import kr.velvabex.cluster.location.MockRouteEngine
import kr.velvabex.cluster.location.ProximityEngine
import kr.velvabex.cluster.location.ProximityHit
import kr.velvabex.cluster.location.ProximityResult
import kr.velvabex.cluster.poi.PoiRepository
import kr.velvabex.cluster.vehicle.TeslaVehicleLiveLink
import kr.velvabex.cluster.vehicle.VehicleRepository

/**
 * Builds one InstrumentSnapshot per tick from whichever inputs are present and publishes it
 * through snapshot. Position fixes arrive asynchronously and are stored in latestFix, anchorLat,
 * anchorLon and headingSmoother; tick reads them with everything else it needs, so start must run
 * first for the tick loop, the collectors and GPS to exist.
 */
class InstrumentEngine(
    context: Context,
    private val scope: CoroutineScope,
    val settingsRepo: SettingsRepository,
    val vehicleRepository: VehicleRepository,
    val poiRepository: PoiRepository,
    val bleLink: BleClusterLink,
    val teslaLiveLink: TeslaVehicleLiveLink,
    val kakaoSafetyEngine: KakaoSafetyEngine?,
    private val simulator: SimulatorController,
    private val mockRouteEngine: MockRouteEngine,
    private val tbtNavEngine: TeslaTbtNavEngine,
    private val remoteTestClient: RemoteTestClient,
    soundPlayer: AlertSoundPlayer,
    private val locationSource: LocationSource = AndroidLocationSource(context),
) {
    /**
     * Holds InstrumentSnapshot.Idle until the first tick, so readers of snapshot always get a
     * value; tick is the only writer.
     */
    private val _snapshot = MutableStateFlow(InstrumentSnapshot.Idle)
    val snapshot: StateFlow<InstrumentSnapshot> = _snapshot.asStateFlow()

    // GpsFixCollector 가 쓰는 상태: 마지막 fix 와 궤적 방위용 기준점.
    @Volatile var latestFix: LocationFix? = null
    @Volatile var anchorLat: Double = Double.NaN
    @Volatile var anchorLon: Double = Double.NaN
    /**
     * tick reads current() once per frame, and the result may be null, in which case the published
     * bearing falls back to 0.0.
     */
    val headingSmoother = HeadingSmoother()

    /**
     * ProximityEngine keeps state between evaluate calls, which is why tick evaluates each
     * distinct fix at most once and keeps the result in lastProximity.
     */
    private val proximityEngine = ProximityEngine()
    private val notifier = AlertNotifier(soundPlayer)
    /**
     * Guards start so that a second call launches no second set of collectors or tick loop.
     */
    private var started = false
    private var gpsJob: Job? = null
    /**
     * Compared by identity in tick: a new fix object is evaluated even if its coordinates match
     * the old one, while the same object is never evaluated twice.
     */
    private var lastEvaluatedFix: LocationFix? = null
    private var lastProximity = ProximityResult.None
    /**
     * Starts at 0, so the first tick already passes the 30 s check and requests destination
     * weather.
     */
    private var lastDestWeatherMs = 0L

    fun start() {
        // Later calls return here; restarting GPS after a permission grant goes through
        // onLocationPermissionGranted instead.
        if (started) return
        started = true
        // Each settings or profile emission goes to its collector with this engine, for as long as
        // scope lives.
        scope.launch { settingsRepo.settings.collect(StartSettingsCollector(this@InstrumentEngine)) }
        scope.launch { vehicleRepository.profile.collect(StartProfileCollector(this@InstrumentEngine)) }
        // 관리자 모의 경로 주행: 시스템 모의 위치를 못 쓰는 앱 단독 주행이면 가상 위치를 GPS fix 처럼 직접 받는다.
        scope.launch {
            // Only an active app-only mock drive (systemMockOk false) feeds fixes here, and
            // mapNotNull drops states with no currentFix. These fixes go to the same
            // GpsFixCollector as real GPS, so both write the same latestFix and heading state.
            mockRouteEngine.state.filter { it.active && !it.systemMockOk }.mapNotNull { it.currentFix }
                .collect(GpsFixCollector(this@InstrumentEngine, scope))
        }
        remoteTestClient.start()
        // Does nothing without location permission; a later grant retries through
        // onLocationPermissionGranted.
        startGps()
        scope.launch {
            // The delay runs after each tick, so one period is 250 ms plus the time tick takes;
            // the loop ends when scope is cancelled.
            while (isActive) {
                tick()
                delay(TICK_MS)
            }
        }
    }

    /**
     * Returns null until a fix has been stored.
     */
    fun latestGpsCoords(): Pair<Double, Double>? = latestFix?.let { it.lat to it.lon }

    /** 위치 권한을 방금 받았으면 GPS 수집을 다시 건다. */
    fun onLocationPermissionGranted() {
        // Before start, nothing happens here, because start calls startGps itself.
        if (started) startGps()
    }

    fun onBlePermissionGranted() {
        val s = settingsRepo.settings.value
        // The BLE link is only started on a phone that is not the cluster display, and only in
        // ESP32 service mode; in any other case a granted permission changes nothing.
        if (s.phoneRole != PhoneRole.CLUSTER_DISPLAY && s.serviceMode == ServiceMode.ESP32_BLE) bleLink.start()
    }

    private fun startGps() {
        if (!locationSource.hasPermission()) return
        // Cancelling the previous collection keeps repeated permission grants from leaving two
        // collectors writing latestFix.
        gpsJob?.cancel()
        gpsJob = scope.launch { locationSource.fixes().collect(GpsFixCollector(this@InstrumentEngine, scope)) }
    }

    /** 한 프레임: 입력을 모아 스냅샷을 만들고 알림기로 넘긴다. */
    internal fun tick() {
        // Settings are read once, so every decision in this frame uses the same values even if
        // they change mid-tick.
        val s = settingsRepo.settings.value
        val now = System.currentTimeMillis()
        val sim = s.driveInputSource == DriveInputSource.SIMULATOR
        val simState = simulator.state.value
        val remote = remoteTestClient.state.value.takeIf { it.enabled }
        val tm = teslaLiveLink.telemetry.value
        // Telemetry fields marked takeIf { live } are used only while the vehicle link is fresh;
        // fields without that guard, such as batteryPercent and rangeKm, are used even when it is
        // stale.
        val live = tm.isLiveFresh
        val kakao = kakaoSafetyEngine?.state?.value?.takeIf { it.running }
        val fix = latestFix
        val heading = headingSmoother.current()

        // Position order: remote mock GPS when active, then the phone fix, then the vehicle
        // position while live. For example, with remote enabled, mockGpsActive false, no fix and a
        // live link, the vehicle coordinates are used.
        val curLat = remote?.takeIf { it.mockGpsActive }?.mockLat ?: fix?.lat ?: tm.vehicleLat.takeIf { live }
        val curLon = remote?.takeIf { it.mockGpsActive }?.mockLon ?: fix?.lon ?: tm.vehicleLon.takeIf { live }
        // Speed order: simulator, remote test, live telemetry, then the fix speed rounded (42.6
        // km/h becomes 43), and 0 when nothing is known.
        val speed = when {
            sim -> simState.speedKmh
            remote != null -> remote.speedKmh
            live && tm.speedKmh != null -> tm.speedKmh
            else -> fix?.speedKmh?.roundToInt() ?: 0
        }
        val gear = when {
            sim -> simState.gear
            remote != null -> remote.gear
            live && tm.gear != null -> tm.gear
            // With no gear source, the gear is inferred from speed: 4 km/h or more gives D, 3 or
            // less gives P.
            speed > 3 -> Gear.D
            else -> Gear.P
        }
        // Outside simulator and remote test, telemetry battery is used whether or not the link is
        // live.
        val battery = when {
            sim -> simState.batteryPercent
            remote != null -> remote.batteryPercent
            else -> tm.batteryPercent
        }

        // 목적지: 차량 내비 → 원격 테스트 → 길안내 엔진에 고정된 목적지.
        val destLat = tm.routeLat.takeIf { live } ?: remote?.destLat
        // Latitude and longitude fall back independently: live vehicle route first, then the
        // remote test destination.
        val destLon = tm.routeLon.takeIf { live } ?: remote?.destLon
        // A blank remote destination name becomes null, so it does not count towards hasDest.
        val destName = tm.routeDestination.takeIf { live } ?: remote?.destName?.ifBlank { null }
        // updateAndResolve runs before resolvedDestinationCoords and the congestion and TPEG
        // lookups, so those read the state this call has just updated for the current position.
        val guidance = tbtNavEngine.updateAndResolve(curLat, curLon, destLat, destLon, destName)
        val navDest = tbtNavEngine.resolvedDestinationCoords()
        // True if either coordinates were resolved or only a name is known.
        val hasDest = navDest != null || destName != null
        val congestion = tbtNavEngine.findUpcomingCongestion(curLat, curLon)
        val tpeg = tbtNavEngine.findNearestTpegIncident(curLat, curLon)

        // 근접 판단은 fix 하나에 한 번만 (ProximityEngine 이 호출 사이 상태를 가짐). 시뮬레이터·원격 테스트가 띄운
        // 시나리오는 그대로, 실제 탐지는 설정에서 꺼진 종류를 뺀다.
        val proximity = if (sim) simulator.toProximity() else remote?.toProximity() ?: when {
            // The trailing filteredBy binds to this when expression only, so simulator and remote
            // scenarios skip the settings filter while Kakao and ProximityEngine results go
            // through it. While Kakao supplies a result, lastEvaluatedFix is not updated and
            // ProximityEngine sees no fixes.
            kakao != null && kakao.proximity != ProximityResult.None -> kakao.proximity
            fix != null && fix !== lastEvaluatedFix -> {
                lastEvaluatedFix = fix
                proximityEngine.evaluate(
                    fix, heading, poiRepository.pois.value,
                    cameraRangeM = s.cameraAlertDistanceM,
                    restRangeM = s.restAreaAlertDistanceM,
                    destLat = navDest?.first, destLon = navDest?.second,
                    useDestDirectionFilter = s.useDestinationDirectionFilter,
                ).also { lastProximity = it }
            }
            // The same fix as last tick reuses the cached result instead of calling evaluate
            // again.
            fix != null -> lastProximity
            else -> ProximityResult.None
        }.filteredBy(s)

        // With weather display off, both weather values are null, which also removes the
        // temperature input to AlertResolver.
        val weather = poiRepository.weather.value?.takeIf { s.weatherDisplayEnabled }
        val destWeather = poiRepository.destWeather.value?.takeIf { s.weatherDisplayEnabled }
        // Runs at most once per 30 s. The work is launched so tick does not wait for it, and a
        // null destination is passed on unchanged.
        if (now - lastDestWeatherMs > DEST_WEATHER_CHECK_MS) {
            lastDestWeatherMs = now
            scope.launch { poiRepository.ensureDestinationWeather(navDest?.first, navDest?.second) }
        }

        // Only the simulator and remote test supply a fallback limit; in real driving it is null.
        val fallbackLimit = if (sim) simState.speedLimitKmh else remote?.speedLimitKmh
        // Combines speed, proximity, battery, weather and congestion into the one alert state,
        // limit, distance and message for this frame.
        val alert = AlertResolver.resolve(
            speedKmh = speed,
            fallbackSpeedLimitKmh = fallbackLimit,
            proximity = proximity,
            overSpeedToleranceKmh = s.overSpeedToleranceKmh,
            batteryPercent = battery,
            weatherTempC = weather?.tempC,
            evChargerThresholdPct = s.evChargerLowBatteryPct,
            showAccidentZoneVisually = s.visualEnabledFor(AlertItemKey.ACCIDENT_ZONE),
            congestionDistM = congestion?.distanceM,
            congestionSpeedKmh = congestion?.avgSpeedKmh,
            congestionRoadName = congestion?.roadName,
        )

        // Active Kakao guidance comes first in most route and turn fields below, ahead of the
        // built-in guidance and remote values.
        val kg = kakao?.routeGuidance?.takeIf { it.active }
        val section = kakao?.activeSection
        // Remaining distance order: Kakao guidance, live vehicle route, remote test, then the
        // built-in route engine.
        val routeKm = kg?.remainDistKm ?: tm.routeDistanceKm.takeIf { live } ?: remote?.routeDistanceKm
            ?: tbtNavEngine.currentRouteDistanceKm()
        // gpsValid needs a fix younger than 5 s: a fix stamped 6 s ago gives false, yet it still
        // supplies position. sectionProgress for total 2000 m and 500 m remaining is 1 − 500/2000
        // = 0.75, clamped to 0..1. A missing or zero total falls back to the remote value, then 0.
        val snap = InstrumentSnapshot(
            speedKmh = speed,
            gear = gear,
            speedLimitKmh = alert.speedLimitKmh,
            alertState = alert.state,
            remainingDistanceM = alert.remainingDistanceM,
            message = alert.message,
            facilityName = alert.facilityName,
            batteryPercent = battery,
            estimatedRangeKm = tm.rangeKm,
            powerKw = remote?.powerKw ?: tm.powerKw,
            teslaConnected = live,
            gpsValid = fix != null && now - fix.timeMs < GPS_STALE_MS,
            bleState = bleLink.state.value,
            serviceMode = s.serviceMode,
            simulated = sim || remote != null || mockRouteEngine.state.value.active,
            weatherTempC = weather?.tempC,
            weatherLabel = weather?.label,
            destWeatherLabel = destWeather?.label,
            destWeatherTempC = destWeather?.tempC,
            weatherIcyRisk = weather?.icyRisk == true,
            routeDestination = kg?.destName?.ifBlank { null } ?: destName ?: tbtNavEngine.currentTargetDestinationName(),
            routeDistanceKm = routeKm,
            routeMinutesToArrival = kg?.remainTimeMin ?: tm.routeMinutesToArrival.takeIf { live } ?: remote?.routeMinutes
                ?: tbtNavEngine.currentRouteDurationMin(),
            routeArrivalBatteryPct = tm.routeArrivalBatteryPct.takeIf { live },
            tbtManeuver = kg?.maneuver ?: guidance?.maneuver ?: remote?.tbtManeuver?.ifBlank { null },
            tbtDistanceM = kg?.distanceM ?: guidance?.distanceM ?: remote?.takeIf { it.tbtManeuver.isNotBlank() }?.tbtDistanceM,
            tbtRoadName = kg?.roadName ?: guidance?.roadName ?: remote?.tbtRoadName?.ifBlank { null },
            nextTbtManeuver = kg?.nextManeuver ?: guidance?.nextManeuver ?: remote?.nextTbtManeuver?.ifBlank { null },
            nextTbtDistanceM = kg?.nextDistanceM ?: guidance?.nextDistanceM,
            tbtLanes = kg?.lanes ?: guidance?.lanes ?: remote?.tbtLanes?.ifBlank { null },
            tbtRerouteSeq = kg?.rerouteSeq ?: 0,
            trafficBar = remote?.trafficBar?.ifBlank { null } ?: tbtNavEngine.currentTrafficBar(hasDest, routeKm),
            weatherWarn = remote?.weatherWarn?.ifBlank { null },
            contextAlertType = remote?.contextAlertType?.ifBlank { null } ?: kg?.hipassContextMsg?.let { "HIPASS" },
            contextAlertMsg = remote?.contextAlertMsg?.ifBlank { null } ?: kg?.hipassContextMsg,
            signalState = remote?.signalState?.ifBlank { null },
            signalRemainSec = remote?.signalRemainSec?.takeIf { it > 0 },
            weatherFx = remote?.weatherFx?.ifBlank { null },
            testVoiceCue = remote?.testVoiceCue?.ifBlank { null },
            tpegAlertType = remote?.tpegAlertType?.ifBlank { null } ?: tpeg?.type,
            tpegAlertDistM = remote?.tpegAlertDistM?.takeIf { it > 0 } ?: tpeg?.distanceM,
            tpegAlertMsg = remote?.tpegAlertMsg?.ifBlank { null } ?: tpeg?.msg,
            sectionSpeedActive = section != null || remote?.sectionSpeedActive == true,
            sectionAvgSpeedKmh = section?.avgSpeedKmh ?: remote?.takeIf { it.sectionSpeedActive }?.sectionAvgSpeedKmh,
            sectionRemainM = section?.remainDistM ?: remote?.takeIf { it.sectionSpeedActive }?.sectionRemainM,
            sectionRemainSec = section?.remainTimeSec,
            sectionLimitKmh = section?.limitKmh ?: remote?.takeIf { it.sectionSpeedActive }?.sectionLimitKmh,
            sectionProgress = section?.let { sec ->
                sec.totalDistM?.takeIf { it > 0 }?.let { 1f - sec.remainDistM.toFloat() / it }
            }?.coerceIn(0f, 1f) ?: remote?.sectionProgress ?: 0f,
            odometerKm = tm.odometerKm,
            chargeLimitPct = tm.chargeLimitPct,
            chargerPowerKw = tm.chargerPowerKw,
            chargeEnergyAddedKwh = tm.chargeEnergyAddedKwh,
            chargeMinutesRemaining = tm.chargeMinutesRemaining,
            insideTempC = tm.insideTempC,
            outsideTempC = tm.outsideTempC,
            dogModeActive = tm.dogModeActive,
            tpmsFlBar = remote?.tpmsFlBar ?: tm.tpmsFlBar,
            tpmsFrBar = remote?.tpmsFrBar ?: tm.tpmsFrBar,
            tpmsRlBar = remote?.tpmsRlBar ?: tm.tpmsRlBar,
            tpmsRrBar = remote?.tpmsRrBar ?: tm.tpmsRrBar,
            tpmsWarning = remote?.tpmsWarning ?: tm.tpmsWarning,
            openClosuresLabel = remote?.doorOpenLabel?.ifBlank { null } ?: tm.openClosuresLabel,
            anyDoorOrTrunkOpen = remote?.doorOpenLabel?.isNotBlank() ?: tm.anyDoorOrTrunkOpen,
            anyWindowOpen = tm.anyWindowOpen,
            vehicleLocked = tm.vehicleLocked,
            mediaTitle = tm.mediaTitle,
            mediaArtist = tm.mediaArtist,
            accidentZoneVoiceId = proximity.accidentZone?.poi?.id?.takeIf { s.audioEnabledFor(AlertItemKey.ACCIDENT_ZONE) },
            currentLat = curLat,
            currentLon = curLon,
            currentBearingDeg = (remote?.takeIf { it.mockGpsActive }?.mockBearingDeg ?: heading ?: 0.0).toFloat(),
            routeTrafficSegments = kg?.routeSegments?.ifEmpty { null } ?: tbtNavEngine.currentTrafficSegments(),
            routeAiReason = tbtNavEngine.currentAiRouteReason().ifBlank { null },
            routeTollFareWon = kg?.tollFareWon ?: tbtNavEngine.currentRouteTollFareWon(),
            mapHazardPins = kakao?.mapHazardPins?.ifEmpty { null } ?: hazardPins(curLat, curLon),
            timestampMs = now,
        )
        // The snapshot is published before the notifier runs, so observers and sound act on the
        // same frame.
        _snapshot.value = snap
        // Sound needs both this phone's turn to speak and the channel for the current alert kind
        // to be on; voice is used unless the mode is beep only.
        notifier.onSnapshot(
            snap,
            soundEnabled = speaksHere(s) && audioAllowed(s, proximity, alert.state),
            useVoice = s.alertAudioMode != AlertAudioMode.BEEP_ONLY,
            voicePrefix = s.voiceGender.prefix,
            personaId = s.effectivePersonaId(),
        )
    }

    /** 이 폰이 소리를 낼 차례인지: 계기판폰이거나, 소리를 계기판폰으로 넘긴 메인폰이면 아니다. */
    private fun speaksHere(s: AppSettings): Boolean =
        s.soundEnabled && s.phoneRole != PhoneRole.CLUSTER_DISPLAY &&
            !(s.phoneRole == PhoneRole.MAIN_SENDER && s.dualAudioTarget == DualAudioTarget.CLUSTER_PHONE)

    /** 지금 경고 종류의 음성 채널이 꺼져 있으면 조용히 한다. */
    private fun audioAllowed(s: AppSettings, p: ProximityResult, state: AlertState): Boolean = when (state) {
        // A camera or overspeed alert is silenced only when a camera hit exists and camera audio
        // is off; overspeed with no camera nearby still sounds.
        AlertState.CAMERA_NEAR, AlertState.SPEED_OVER -> p.camera == null || s.audioEnabledFor(AlertItemKey.SPEED_CAMERA)
        else -> alertKeyOf(state, p)?.let { s.audioEnabledFor(it) } ?: true
    }

    /**
     * Gives the settings key whose audio switch governs the alert; null means no switch applies,
     * and audioAllowed then allows sound.
     */
    private fun alertKeyOf(state: AlertState, p: ProximityResult): AlertItemKey? = when (state) {
        // A rest stop hit takes precedence over a drowsy shelter when both are present.
        AlertState.REST_AREA_NEAR -> p.restStop?.let { keyOf(it.poi.type) } ?: p.drowsyShelter?.let { keyOf(it.poi.type) }
        AlertState.SPEED_BUMP_NEAR -> AlertItemKey.SPEED_BUMP
        AlertState.SCHOOL_ZONE_NEAR -> AlertItemKey.SCHOOL_ZONE
        AlertState.ACCIDENT_ZONE_NEAR -> AlertItemKey.ACCIDENT_ZONE
        AlertState.FREEZING_ZONE_NEAR -> AlertItemKey.FREEZING_ZONE
        // A road hazard uses its POI type's key, which may be sharp turn, steep slope, fog, flood
        // and so on.
        AlertState.ROAD_HAZARD_NEAR -> p.roadHazard?.let { keyOf(it.poi.type) }
        else -> null
    }

    /** 설정에서 시각·음성이 모두 꺼진 종류의 탐지는 버린다. */
    private fun ProximityResult.filteredBy(s: AppSettings): ProximityResult {
        // EV chargers follow their own switch. Other kinds are dropped only when anyEnabledFor
        // their key is false, and kinds with no key are kept.
        fun ProximityHit?.keep(): ProximityHit? = this?.takeIf { hit ->
            if (hit.poi.type == PoiType.EV_CHARGER) s.evChargerAlertEnabled
            else keyOf(hit.poi.type)?.let { s.anyEnabledFor(it) } ?: true
        }
        // The nine hits are passed by position, so this order must match ProximityResult's
        // constructor.
        return ProximityResult(
            camera.keep(), restStop.keep(), drowsyShelter.keep(), speedBump.keep(), schoolZone.keep(),
            evCharger.keep(), accidentZone.keep(), freezingZone.keep(), roadHazard.keep(),
        )
    }

    /**
     * This is an exhaustive when over PoiType with no else, so a new type fails to compile until
     * it is mapped here.
     */
    private fun keyOf(type: PoiType): AlertItemKey? = when (type) {
        PoiType.SPEED_CAMERA, PoiType.SECTION_START, PoiType.SECTION_END -> AlertItemKey.SPEED_CAMERA
        PoiType.REST_AREA -> AlertItemKey.REST_AREA
        PoiType.DROWSY_SHELTER -> AlertItemKey.DROWSY_SHELTER
        PoiType.SPEED_BUMP -> AlertItemKey.SPEED_BUMP
        PoiType.SCHOOL_ZONE -> AlertItemKey.SCHOOL_ZONE
        PoiType.ACCIDENT_ZONE -> AlertItemKey.ACCIDENT_ZONE
        PoiType.FREEZING_ZONE -> AlertItemKey.FREEZING_ZONE
        PoiType.SHARP_TURN -> AlertItemKey.SHARP_TURN
        PoiType.STEEP_SLOPE -> AlertItemKey.STEEP_SLOPE
        PoiType.FOG_ZONE -> AlertItemKey.FOG_ZONE
        PoiType.FLOOD_ZONE -> AlertItemKey.FLOOD_ZONE
        // Chargers have no item key; filteredBy checks evChargerAlertEnabled for them instead.
        PoiType.EV_CHARGER -> null
    }

    /** 지도에 찍을 주변 위험 지점: 가까운 순으로 몇 개. */
    private fun hazardPins(lat: Double?, lon: Double?): List<MapHazardPin> {
        // Without a current position there are no pins.
        if (lat == null || lon == null) return emptyList()
        // Chargers and rest areas are excluded. The rest are kept within 2 km, ordered by
        // HazardPinComparator and cut to 12.
        return poiRepository.pois.value
            .filter { it.type != PoiType.EV_CHARGER && it.type != PoiType.REST_AREA }
            .map { it to GeoMath.distanceM(lat, lon, it.lat, it.lon) }
            .filter { it.second <= PIN_RADIUS_M }
            .sortedWith(HazardPinComparator())
            .take(MAX_PINS)
            .map { (poi, _) -> MapHazardPin(poi.id, poi.type.wire, poi.lat, poi.lon, poi.name) }
    }

    private companion object {
        /**
         * About four frames per second, plus the time each tick takes.
         */
        const val TICK_MS = 250L
        /**
         * Age beyond which a fix no longer counts as valid GPS in the snapshot.
         */
        const val GPS_STALE_MS = 5_000L
        /**
         * Minimum gap between destination weather requests.
         */
        const val DEST_WEATHER_CHECK_MS = 30_000L
        /**
         * Radius in metres for map hazard pins.
         */
        const val PIN_RADIUS_M = 2_000.0
        /**
         * Maximum number of pins published per snapshot.
         */
        const val MAX_PINS = 12
    }
}
