/*
 * The app's hand-written dependency container. VelvaBexApp builds one in onCreate; it creates
 * every repository, client and engine once, in dependency order, and starts the app-scope
 * collectors in di/ that wire them together.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.vehicle.ClosureLeftOpenWatcher
import kr.velvabex.cluster.parking.ParkingPillarNotificationHelper
import kr.velvabex.cluster.parking.UndergroundParkingOcrController
import android.content.Context
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kr.velvabex.cluster.automation.SmartHomeSignalNotifier
import kr.velvabex.cluster.automation.LocalAutomationEngine
import kr.velvabex.cluster.ai.TeRadarAiCopilot
import kr.velvabex.cluster.ble.DualPhoneClusterLink
import kr.velvabex.cluster.engine.InstrumentEngine
import kr.velvabex.cluster.vehicle.TeslaVehicleLiveLink
import kotlinx.coroutines.flow.collectLatest
import kr.velvabex.cluster.service.VelvaBexMediaListenerService
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kr.velvabex.cluster.core.ops.CrashReportManager
import kotlinx.coroutines.flow.first
import kotlin.jvm.internal.Ref
import kr.velvabex.cluster.BuildConfig
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.auth.AuthApi
import kr.velvabex.cluster.auth.AuthRepository
import kr.velvabex.cluster.auth.AuthState
import kr.velvabex.cluster.auth.DeviceIdProvider
import kr.velvabex.cluster.auth.HttpAuthApi
import kr.velvabex.cluster.auth.MockAuthApi
import kr.velvabex.cluster.auth.SessionStore
import kr.velvabex.cluster.alert.AlertNotifier
import kr.velvabex.cluster.ai.PersonaVoicePackManager
import kr.velvabex.cluster.ai.NavActionTarget
import kr.velvabex.cluster.ble.AndroidBleClusterLink
import kr.velvabex.cluster.ble.BleClusterLink
import kr.velvabex.cluster.ble.Esp32CarSkinStore
import kr.velvabex.cluster.ble.Esp32OtaManager
import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.carbook.WebSyncSessionKeeper
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.trip.TripAndParkingRepository
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kr.velvabex.cluster.engine.SimulatorController
import kr.velvabex.cluster.ui.dashboard.vehiclesForDisplay
import kr.velvabex.cluster.vehicle.SavedVehicle
import kr.velvabex.cluster.vehicle.TeslaMateRepository
import kr.velvabex.cluster.vehicle.TeslaVehicleBleManager
import kr.velvabex.cluster.vehicle.TeslaVehicleSpecDecoder
import kr.velvabex.cluster.ops.UsageStatsTracker
import kr.velvabex.cluster.ota.OtaUpdateManager
import kr.velvabex.cluster.vehicle.TessieClient
import kr.velvabex.cluster.vehicle.VehicleLinkMethod
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kr.velvabex.cluster.vehicle.VehicleRepository
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.engine.RemoteTestClient
import kr.velvabex.cluster.engine.TeslaTbtNavEngine
import kr.velvabex.cluster.kakao.KakaoSafetyEngine
import kr.velvabex.cluster.location.MockRouteEngine
import kr.velvabex.cluster.poi.MockPoiApi
import kr.velvabex.cluster.poi.NasPoiApi
import kr.velvabex.cluster.poi.PoiApi
import kr.velvabex.cluster.poi.PoiRepository

/** 수동 DI 컨테이너. */
class AppContainer(context: Context) {
    val appContext: Context = context.applicationContext

    /** 앱 수명 스코프. 자식 코루틴의 처리되지 않은 예외는 로그만 남긴다. */
    val appScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + ContainerExceptionHandler(CoroutineExceptionHandler))

    val settingsRepo = SettingsRepository(appContext, appScope)

    /** 인증 저장소. init 에서 만들어지며, 그 전에 읽으면 예외가 난다 (SharedSyncWorker 참고). */
    lateinit var authRepository: AuthRepository
        private set

    /** NAS 백엔드 클라이언트. 서버 426 응답은 OTA 확인을 트리거한다. */
    val httpClient = NasHttpClient(
        baseUrlProvider = { settingsRepo.settings.value.activeBaseUrl },
        tokenProvider = { if (::authRepository.isInitialized) authRepository.currentToken else null },
        onUpgradeRequired = { appScope.launch { Trigger426Task(this@AppContainer).run() } },
    )

    private val mockAuthApi by lazy { MockAuthApi() }
    private val httpAuthApi by lazy { HttpAuthApi(httpClient) }

    /** 현재 endpoint 모드의 인증 API: MOCK 이면 내장 목업, 그 외엔 NAS HTTP. */
    fun authApi(): AuthApi =
        if (settingsRepo.settings.value.endpointMode == EndpointMode.MOCK) mockAuthApi else httpAuthApi

    val vehicleRepository = VehicleRepository(appContext, appScope)
    val tessieClient = TessieClient()

    /** 앱 OTA: 현재 NAS 주소에서 버전 확인·APK 다운로드. */
    val otaManager = OtaUpdateManager(appContext, httpClient) { settingsRepo.settings.value.activeBaseUrl.orEmpty() }
    val usageStatsTracker = UsageStatsTracker(appContext, appScope, settingsRepo, httpClient)
    /** 트립 시작·끝 주소를 찾는 Android 역지오코더. */
    internal val geocoder = android.location.Geocoder(appContext, java.util.Locale.KOREA)
    /** 트립 기록: 주소는 역지오코더, 통행료는 지나온 점들을 잇는 백엔드 도로 경로(/api/v1/nav/route)의 요금. */
    val tripAndParkingRepo = TripAndParkingRepository(
        appContext, appScope,
        reverseGeocodeResolver = { lat, lon -> @Suppress("DEPRECATION") geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0) },
        tripTollEstimator = { p ->
            val q = mapOf("startLat" to p.first().first, "startLon" to p.first().second, "viaLat" to p[p.size / 2].first,
                "viaLon" to p[p.size / 2].second, "endLat" to p.last().first, "endLon" to p.last().second)
            JSONObject(httpClient.getRaw("/api/v1/nav/route", q.mapValues { it.value.toString() })).optInt("tollFareWon").let { it to it }
        },
    )

    val automationRepository = AutomationRepository(
        appContext,
        httpClient,
        { authRepository.state.value is AuthState.LoggedIn },
        appScope,
    )

    init {
        authRepository = AuthRepository(
            apiProvider = AppContainerAuthApi(this),
            sessionStore = SessionStore(appContext),
            deviceIdProvider = DeviceIdProvider(appContext),
            appId = BuildConfig.APPLICATION_ID,
            appVersion = BuildConfig.VERSION_NAME,
            scope = appScope,
            awaitSettingsReady = { SettingsLoader(this).load() },
        )
        // 로그인될 때마다 서버 자동화 규칙 동기화 (CLUSTER_DISPLAY 제외).
        appScope.launch { authRepository.state.collect(AppContainerAuthCollector(this@AppContainer)) }
        // 지난 실행에서 남은 크래시 리포트를 설정 로드 후 NAS 로 올린다.
        appScope.launch {
            SettingsLoader(this@AppContainer).load()
            val auth = authRepository.state.first { it !is AuthState.Loading }
            CrashReportManager.uploadPendingIfAny(appContext, httpClient, (auth as? AuthState.LoggedIn)?.session?.username)
        }
    }

    /** 클라우드(NAS /api/v1/tesla/telemetry) 텔레메트리 최신값. TelemetryPoller 가 30초마다 갱신. */
    val latestCloudTelemetry = MutableStateFlow<CloudTelemetryCache?>(null)

    /** 텔레메트리 응답 JSON(필드 이름은 CloudTelemetryCache 와 같다)을 읽는다. 객체가 아니면 null. */
    fun parseCloudTelemetry(body: String, nowMs: Long): CloudTelemetryCache? = runCatching {
        val o = JSONObject(body)
        fun int(k: String) = if (o.isNull(k) || !o.has(k)) null else o.getInt(k)
        fun dbl(k: String) = if (o.isNull(k) || !o.has(k)) null else o.getDouble(k)
        CloudTelemetryCache(
            batteryPercent = int("batteryPercent"),
            socExact = dbl("socExact")?.toFloat(),
            rangeKm = int("rangeKm"),
            odometerKm = int("odometerKm"),
            insideTempC = dbl("insideTempC"),
            outsideTempC = dbl("outsideTempC"),
            chargeState = if (o.isNull("chargeState")) null else o.optString("chargeState"),
            chargerPowerKw = int("chargerPowerKw"),
            chargeLimitPct = int("chargeLimitPct"),
            locked = if (o.isNull("locked") || !o.has("locked")) null else o.getBoolean("locked"),
            tpmsFlBar = dbl("tpmsFlBar")?.toFloat(),
            tpmsFrBar = dbl("tpmsFrBar")?.toFloat(),
            tpmsRlBar = dbl("tpmsRlBar")?.toFloat(),
            tpmsRrBar = dbl("tpmsRrBar")?.toFloat(),
            updatedAtMs = o.optLong("updatedAtMs", nowMs),
            fetchedAtMs = nowMs,
        )
    }.getOrNull()

    // ── 차량 (vehicle) ──────────────────────────────────────────────────────

    /** VIN 디코더(NHTSA vPIC) 주소. stand-in 서버(stubs/vehicle_server.py)로 바꿔 가리킬 수 있다. */
    var vinDecoderBaseUrl = "https://vpic.nhtsa.dot.gov"

    /** 페어링 화면의 BLE 키 등록. */
    val teslaBleManager = TeslaVehicleBleManager(appContext, appScope)

    /** 사용자의 TeslaMate 서버 폴링. */
    val teslaMateRepository = TeslaMateRepository(settingsRepo, appScope)

    /** 저장된 차로 전환한다. 차고에 없는 VIN 이면 null. */
    suspend fun switchVehicle(vin: String): SavedVehicle? = vehicleRepository.switchTo(vin)

    private val vinDecoderHttp by lazy { OkHttpClient() }

    /** VIN 디코더(NHTSA vPIC)가 준 모델명으로 VIN 디코딩을 보완해 차종·주행거리·색을 설정에 반영한다. */
    suspend fun applyVinCarModelFromNhtsa(vin: String) {
        val model = runCatching {
            val url = vinDecoderBaseUrl.trimEnd('/') + "/api/vehicles/DecodeVinValues/$vin?format=json"
            vinDecoderHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                JSONObject(resp.body?.string().orEmpty()).optJSONArray("Results")?.optJSONObject(0)?.optString("Model")
            }
        }.getOrNull()
        TeslaSpecSettingsCollector(this).emit(
            TeslaVehicleSpecDecoder.decode(vin, tmModelCode = model?.removePrefix("Model")?.trim()),
        )
    }

    /** "아직 이 차를 타시나요?" 점검 대상과 이유. */
    data class VehicleCheck(val vehicle: SavedVehicle, val reason: VehicleCheckReason)

    enum class VehicleCheckReason { MISSING_FROM_TESLA, NOT_SEEN_LONG }

    enum class VehicleCheckAction { DELETE, KEEP_RECORDS, STILL_DRIVING }

    private val _vehicleCheck = MutableStateFlow<VehicleCheck?>(null)
    val vehicleCheck: StateFlow<VehicleCheck?> = _vehicleCheck.asStateFlow()

    /**
     * 점검이 필요한 첫 차를 찾는다: 연동된 테슬라 계정에서 사라진 차, 또는 60일 넘게 연결된 적 없는 차.
     * [snoozeUntilMs][SavedVehicle.snoozeUntilMs] 까지는 묻지 않는다.
     */
    suspend fun runVehicleCheck(now: Long = System.currentTimeMillis()) {
        val candidates = vehicleRepository.awaitProfile().vehiclesForDisplay()
            .filter { !it.archived && it.snoozeUntilMs < now }
        val accountVins = if (candidates.none { it.method == VehicleLinkMethod.TESLA_OAUTH }) null else runCatching {
            val obj = JSONObject(httpClient.getRaw("/api/v1/tesla/status"))
            val list = obj.optJSONArray("vehicles")
            if (!obj.optBoolean("connected", false) || list == null) null
            else (0 until list.length()).map { list.optJSONObject(it)?.optString("vin").orEmpty().uppercase() }.toSet()
        }.getOrNull()
        val missing = accountVins?.let { vins ->
            candidates.firstOrNull { it.method == VehicleLinkMethod.TESLA_OAUTH && it.vin.uppercase() !in vins }
        }
        val stale = candidates.firstOrNull { now - maxOf(it.lastSeenAtMs, it.addedAtMs) > VEHICLE_STALE_MS }
        _vehicleCheck.value = missing?.let { VehicleCheck(it, VehicleCheckReason.MISSING_FROM_TESLA) }
            ?: stale?.let { VehicleCheck(it, VehicleCheckReason.NOT_SEEN_LONG) }
    }

    /** 점검 대화상자의 답: 삭제, 지난 차량으로 보관, 아직 운행 중(60일 뒤 다시 묻기). */
    suspend fun resolveVehicleCheck(action: VehicleCheckAction) {
        val check = _vehicleCheck.value ?: return
        val vin = check.vehicle.vin
        val now = System.currentTimeMillis()
        when (action) {
            VehicleCheckAction.STILL_DRIVING -> vehicleRepository.updateVehicle(vin) {
                it.copy(lastSeenAtMs = now, snoozeUntilMs = now + VEHICLE_STALE_MS)
            }
            VehicleCheckAction.KEEP_RECORDS -> vehicleRepository.retireVehicle(vin, archive = true)
            VehicleCheckAction.DELETE -> {
                val wasCurrent = vehicleRepository.awaitProfile().vin.equals(vin, true)
                // 차계부에서도 이 차의 기록을 지운다 (현재 차였으면 다음 차로 먼저 옮긴다).
                kr.velvabex.cluster.di.VehicleCheckAction(wasCurrent, this, vehicleRepository.retireVehicle(vin, archive = false), vin).run()
            }
        }
        _vehicleCheck.value = null
    }

    /** 현재 차가 TeslaMate 로 연결되면 마지막 연결 시각을 남긴다 (점검의 "오래 연결 없음" 기준). */
    private suspend fun markActiveVehicleSeen(now: Long) {
        val p = vehicleRepository.awaitProfile()
        val e = p.garage.find { it.vin.equals(p.vin, true) } ?: return
        if (now - e.lastSeenAtMs > 3_600_000L) vehicleRepository.updateVehicle(e.vin) { it.copy(lastSeenAtMs = now) }
    }

    init {
        // VIN 이 바뀌면 VIN 디코더로 차종을 보완하고, VIN·TeslaMate 사양으로 차종·주행거리·색을 설정에 맞춘다.
        appScope.launch { VinNormalizingFlow(vehicleRepository.profileFlow).distinctUntilChanged().collect(VinLookupCollector(this@AppContainer)) }
        appScope.launch {
            combine(vehicleRepository.profile, teslaMateRepository.snapshot) { p, tm -> TeslaSpecDecodeStep()(p, tm) }
                .distinctUntilChanged().collect(TeslaSpecSettingsCollector(this@AppContainer))
        }
        appScope.launch {
            runVehicleCheck()
            teslaMateRepository.snapshot.filter { it.connected }.collect { markActiveVehicleSeen(System.currentTimeMillis()) }
        }
    }

    /** 계기판(BCU) 표시 화면 조회용 DisplayManager. */
    val ic: android.hardware.display.DisplayManager =
        appContext.getSystemService(Context.DISPLAY_SERVICE) as android.hardware.display.DisplayManager

    /** 차계부 (선택 차량별). 내용이 바뀌면 공유 차계부를 NAS 와 동기화한다. */
    val carBookRepository = CarBookRepository(appContext)

    init {
        val sharedSync = SharedSyncWorker(Ref.ObjectRef(), this)
        appScope.launch { carBookRepository.state.collect(SharedSyncHashCollector { sharedSync.run(it) }) }
        // 저장된 웹 동기화 로그인 세션을 되살리고 주기적으로 유지한다.
        WebSyncSessionKeeper.startInAppKeepAlive(appContext, appScope)
        // TeslaMate 가 연결되면 그 차의 충전 기록을 차계부로 가져온다.
        appScope.launch { teslaMateRepository.snapshot.collect(TeslaMateSyncCollector(this@AppContainer, Ref.ObjectRef(), Ref.ObjectRef(), Ref.LongRef())) }
        // 차계부는 대표 차량(VIN)별로 따로 쓴다.
        appScope.launch {
            vehicleRepository.profile.map { it.vin.trim() }.filter { it.isNotEmpty() }.distinctUntilChanged()
                .collect { VehicleSelector(this@AppContainer, it).select() }
        }
    }

    // ── 계기 엔진: POI·경고음·길안내·모의 주행·카카오 SDK ──
    private val mockPoiApi by lazy { MockPoiApi() }
    private val nasPoiApi by lazy { NasPoiApi(httpClient) }

    /** 목업 모드면 내장 목업 POI, 아니면 NAS. */
    fun poiApi(): PoiApi = if (settingsRepo.settings.value.endpointMode == EndpointMode.MOCK) mockPoiApi else nasPoiApi
    val poiRepository = PoiRepository(PoiApiProvider(this), { settingsRepo.settings.value.endpointMode.label })
    val soundPlayer = AlertSoundPlayer(appContext, appScope, { settingsRepo.settings.value })
    val simulator = SimulatorController()
    /** 모의 주행 도로 경로: 로컬 개발 모드에서는 로컬 개발 서버(stubs/ 의 대역)에 묻는다. */
    val mockRouteEngine = MockRouteEngine(appContext, appScope) {
        settingsRepo.settings.value.let { if (it.endpointMode == EndpointMode.LOCAL_DEV) it.localDevBaseUrl.trimEnd('/') else "https://router.project-osrm.org" }
    }
    val tbtNavEngine = TeslaTbtNavEngine(settingsRepo, appScope)
    val remoteTestClient = RemoteTestClient(
        settingsRepo,
        { (authRepository.state.value as? AuthState.LoggedIn)?.session?.isAdmin == true },
        { authRepository.currentToken },
        appScope,
    )
    val kakaoSafetyEngine: KakaoSafetyEngine? = KakaoSafetyEngine(appContext) { settingsRepo.settings.value.activeBaseUrl.orEmpty() }

    // ── ESP32 보조 계기판 (BLE) ─────────────────────────────────────────────

    /** ESP32 보조 계기판 BLE 링크. ServiceMode.ESP32_BLE 일 때 시작된다. */
    val bleLink: BleClusterLink = AndroidBleClusterLink(appContext, appScope)

    /** ESP32 펌웨어 OTA: 현재 NAS 주소의 /api/esp32/firmware 에서 받아 BLE 로 보낸다. */
    val esp32OtaManager = Esp32OtaManager(
        bleLink,
        NasHttpClient.defaultOkHttp(),
        { settingsRepo.settings.value.activeBaseUrl.orEmpty() },
        appScope,
    )

    // ── ESP32 버튼 명령 (CMD:FIND_CHARGER 등, Esp32CommandCollector) ─────────

    /** ESP32 에서 저배터리 경고를 닫은 시각과 그때의 배터리(%). */
    @Volatile var esp32LowBatDismissedAtMs = 0L
    @Volatile var esp32LowBatDismissedPct = 15

    /** 진행 중인 충전소 찾기. */
    @Volatile var esp32FindChargerJob: Job? = null

    /** ESP32 가 찾은 충전소 결과를 이 시각까지 보여 준다 (0 이면 없음). */
    @Volatile var esp32ChargerResultUntilMs = 0L

    /** FIND_CHARGER: 코파일럿이 ESP32 용 충전소 하나를 고른다 (추천 카드가 함께 뜨고, ESP32 스냅샷에 실린다). */
    suspend fun handleEsp32FindChargerCommand() {
        val (charger, _) = aiCopilot.findBestChargerForEsp32() ?: return
        aiCopilot.showChargerCard(charger)
        esp32ChargerResultUntilMs = System.currentTimeMillis() + 60_000L
    }

    /** NAV_CHARGER: 고른 충전소로 차량 내비 안내를 보낸다. */
    suspend fun handleEsp32NavChargerCommand() {
        val (charger, _) = aiCopilot.findBestChargerForEsp32() ?: return
        aiCopilot.startNavigation(NavActionTarget(charger.name, charger.lat, charger.lon, charger.addr))
    }

    init {
        // 페르소나 음성을 쓸 수 없게 되면 저장된 페르소나를 기본값으로 되돌린다.
        appScope.launch { settingsRepo.settings.collect(SettingsRevertCollector(this@AppContainer)) }
        // 차종·색·랩이 바뀌면 ESP32 스킨(정적 대체본)을 준비하고, ESP32 가 연결되면 스킨을 올린다.
        appScope.launch { CarSkinTripleFlow(settingsRepo.settings).collect(CarSkinCollector(this@AppContainer)) }
        appScope.launch {
            combine(bleLink.state, Esp32CarSkinStore.skin.filterNotNull(), BleLinkSkinPair())
                .collect(SkinUploadCollector(Ref.ObjectRef(), Ref.ObjectRef(), this@AppContainer))
        }
        appScope.launch { bleLink.events.collect(Esp32CommandCollector(this@AppContainer)) }
        // 알림 결제 수집: 알림 리스너가 차계부의 켜짐 여부·허용 앱을 묻고, 인식한 결제를 차계부로 넘긴다.
        VelvaBexMediaListenerService.paymentCaptureEnabledProvider = { carBookRepository.state.value.autoPaymentCaptureEnabled }
        VelvaBexMediaListenerService.allowedPaymentPackagesProvider = { carBookRepository.state.value.paymentNotificationPackages }
        VelvaBexMediaListenerService.paymentListener = { carBookRepository.onPaymentNotification(it) }
    }

    // ── 시작 (start): 차량 라이브 링크, 계기 엔진, 듀얼폰 링크 ───────────────────────

    /** 차량 BLE 라이브 텔레메트리. */
    val teslaLiveLink = TeslaVehicleLiveLink(appContext, appScope)

    /** 계기 엔진: 위치·차량·POI·경보를 합쳐 InstrumentSnapshot 을 만든다. */
    val instrumentEngine = InstrumentEngine(
        appContext, appScope, settingsRepo, vehicleRepository, poiRepository, bleLink, teslaLiveLink,
        kakaoSafetyEngine, simulator, mockRouteEngine, tbtNavEngine, remoteTestClient, soundPlayer,
    )

    /** 두 폰(메인·계기판) 무선 링크. */
    val dualPhoneLink = DualPhoneClusterLink(
        appContext, appScope, settingsRepo,
        snapshotProvider = { instrumentEngine.snapshot.value },
        teslaMateProvider = { teslaMateRepository.snapshot.value },
        teslaLiveProvider = { teslaLiveLink.telemetry.value },
        mockActiveProvider = { mockRouteEngine.state.value.active },
        remoteTestIgnitionProvider = { remoteTestClient.state.value.let { if (it.enabled) it.ignitionOn else null } },
        remoteTestUpdatedAtProvider = { remoteTestClient.state.value.updatedAt },
        latestOtaInfoProvider = { otaManager.uiState.value.info },
        soundPlayer = soundPlayer,
        alertNotifier = AlertNotifier(soundPlayer),
        personaVoicePackManager = PersonaVoicePackManager(appContext, appScope, settingsRepo),
    )

    /** AI 코파일럿 (음성·텍스트 질의, 충전소 추천, 경로 안내). */
    val aiCopilot = TeRadarAiCopilot(
        appContext, appScope, settingsRepo, vehicleRepository, tripAndParkingRepo, soundPlayer,
        snapshotProvider = { instrumentEngine.snapshot.value },
        currentCoordsProvider = { instrumentEngine.latestGpsCoords() },
        destCoordsProvider = {
            // 라이브 텔레메트리(최신일 때) → TeslaMate 스냅샷 → 길안내 목적지 순.
            val live = teslaLiveLink.telemetry.value.takeIf { it.isLiveFresh }
            val tm = teslaMateRepository.snapshot.value
            val tbt = tbtNavEngine.resolvedDestinationCoords()
            (live?.routeLat ?: tm.routeLat ?: tbt?.first)?.let { lat -> (live?.routeLon ?: tm.routeLon ?: tbt?.second)?.let { lat to it } }
        },
    )

    /** 로컬 자동화: 계기 스냅샷마다 규칙을 평가해 음성 브리핑·스마트홈 신호를 낸다. */
    val localAutomationEngine = LocalAutomationEngine(
        automationRepository,
        onSpeakBriefing = { soundPlayer.speakText(it) },
        onSmartHomeAction = { _, action, _ -> SmartHomeSignalNotifier.send(appContext, action.title) },
    )

    // ── 트립·주차 (trip, parking) ──────────────────────────────────────────

    /** 지하주차장 기둥 OCR: 읽은 층·기둥은 주차 기록과 알림으로, 기둥 사진은 주차 기록으로 간다. */
    private val undergroundParkingOcr = UndergroundParkingOcrController(
        appContext,
        onParkingPillarDetected = { label ->
            tripAndParkingRepo.recordDetectedFloorPillar(label)
            ParkingPillarNotificationHelper.show(appContext, label)
        },
        onParkingFrameCaptured = { jpeg -> appScope.launch { ParkingPhotoSaver(this@AppContainer, jpeg).run() } },
    )

    init {
        // 계기 스냅샷마다 주차 OCR 과 트립·주차 기록을, 차량 텔레메트리마다 문·창문 열림 감시를 돌린다.
        appScope.launch { instrumentEngine.snapshot.collect(AppContainerParkingCollector(this@AppContainer, undergroundParkingOcr)) }
        appScope.launch {
            instrumentEngine.snapshot.collect { s ->
                tripAndParkingRepo.onTick(s, s.currentLat, s.currentLon, System.currentTimeMillis(), s.teslaConnected) { _, _ -> }
            }
        }
        appScope.launch { teslaLiveLink.telemetry.collect(AppContainerClosureCollector(this@AppContainer, ClosureLeftOpenWatcher())) }
        // 차량 라이브 텔레메트리와 TeslaMate 스냅샷을 짝지어 차계부(주행거리·충전 기록)로 넘긴다.
        appScope.launch {
            combine(teslaLiveLink.telemetry, teslaMateRepository.snapshot, AppContainerTelemetryPair())
                .collect(AppContainerTelemetryCollector(this@AppContainer))
        }
    }

    init {
        appScope.launch { instrumentEngine.snapshot.collect(AppContainerSnapshotCollector(this@AppContainer)) }
        // ESP32 모드에서 연결된 보조 계기판으로 스냅샷을 설정의 코덱으로 보낸다.
        appScope.launch { instrumentEngine.snapshot.collect(Esp32SnapshotCollector(this@AppContainer)) }
        // 로그아웃 상태에서는 메인폰 송신을 막는다.
        appScope.launch { authRepository.state.collect(AuthStateCollector(this@AppContainer)) }
        // 역할·서비스 모드·VIN 이 바뀔 때마다 클라우드 텔레메트리 30초 폴링을 다시 시작한다.
        val roleVin = RoleVinCombiner()
        val poller = TelemetryPoller(this)
        appScope.launch {
            combine(settingsRepo.settings, vehicleRepository.profile) { s, p -> roleVin(s, p) }
                .distinctUntilChanged()
                .collectLatest { poller.poll(it) }
        }
    }
}

/** 60일. */
private const val VEHICLE_STALE_MS = 60L * 24 * 60 * 60 * 1000
