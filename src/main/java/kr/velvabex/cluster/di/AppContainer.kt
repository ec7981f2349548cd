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
import kr.velvabex.cluster.BuildConfig
import kr.velvabex.cluster.auth.AuthApi
import kr.velvabex.cluster.auth.AuthRepository
import kr.velvabex.cluster.auth.DeviceIdProvider
import kr.velvabex.cluster.auth.HttpAuthApi
import kr.velvabex.cluster.auth.MockAuthApi
import kr.velvabex.cluster.auth.SessionStore
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.vehicle.TessieClient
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
    )

    private val mockAuthApi by lazy { MockAuthApi() }
    private val httpAuthApi by lazy { HttpAuthApi(httpClient) }

    /** 현재 endpoint 모드의 인증 API: MOCK 이면 내장 목업, 그 외엔 NAS HTTP. */
    fun authApi(): AuthApi =
        if (settingsRepo.settings.value.endpointMode == EndpointMode.MOCK) mockAuthApi else httpAuthApi

    val vehicleRepository = VehicleRepository(appContext, appScope)
    val tessieClient = TessieClient()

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
    }
}
