/*
 * The app's hand-written dependency container. VelvaBexApp builds one in onCreate; it creates
 * every repository, client and engine once, in dependency order, and starts the app-scope
 * collectors in di/ that wire them together.
 */
package kr.velvabex.cluster.di

import android.content.Context
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kr.velvabex.cluster.BuildConfig
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.auth.AuthApi
import kr.velvabex.cluster.auth.AuthRepository
import kr.velvabex.cluster.auth.AuthState
import kr.velvabex.cluster.auth.DeviceIdProvider
import kr.velvabex.cluster.auth.HttpAuthApi
import kr.velvabex.cluster.auth.MockAuthApi
import kr.velvabex.cluster.auth.SessionStore
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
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
    val tessieClient = TessieClient { outsideBaseUrl("https://api.tessie.com") }

    /** 앱 OTA: 현재 NAS 주소에서 버전 확인·APK 다운로드. */
    val otaManager = OtaUpdateManager(appContext, httpClient) { settingsRepo.settings.value.activeBaseUrl.orEmpty() }
    val usageStatsTracker = UsageStatsTracker(appContext, appScope, settingsRepo, httpClient)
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
    }

    // ── 차량 (vehicle) ──────────────────────────────────────────────────────

    /** LOCAL_DEV 모드에서는 바깥 서버(Tessie, VIN 디코더)도 로컬 개발 서버(stubs/ 의 stand-in)로 보낸다. */
    private fun outsideBaseUrl(real: String): String =
        settingsRepo.settings.value.let { if (it.endpointMode == EndpointMode.LOCAL_DEV) it.localDevBaseUrl else real }.trimEnd('/')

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
            val url = outsideBaseUrl("https://vpic.nhtsa.dot.gov") + "/api/vehicles/DecodeVinValues/$vin?format=json"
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
        val accountVins = runCatching {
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
            VehicleCheckAction.DELETE -> vehicleRepository.retireVehicle(vin, archive = false)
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
        appScope.launch {
            runVehicleCheck()
            teslaMateRepository.snapshot.filter { it.connected }.collect { markActiveVehicleSeen(System.currentTimeMillis()) }
        }
    }

    /** 계기판(BCU) 표시 화면 조회용 DisplayManager. */
    val ic: android.hardware.display.DisplayManager =
        appContext.getSystemService(android.hardware.display.DisplayManager::class.java)

    init {
        // 페르소나 음성을 쓸 수 없게 되면 저장된 페르소나를 기본값으로 되돌린다.
        appScope.launch { settingsRepo.settings.collect(SettingsRevertCollector(this@AppContainer)) }
    }
}

/** 60일. */
private const val VEHICLE_STALE_MS = 60L * 24 * 60 * 60 * 1000
