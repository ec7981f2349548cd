/*
 * Builds the app-wide dependency container when the process starts, then starts app services. Once
 * the vehicle profile has loaded, it syncs the initial Tesla Bluetooth connection state.
 */
package kr.velvabex.cluster

import android.app.Application
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.ops.CrashReportManager
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.service.TeslaBluetoothReceiver
import kr.velvabex.cluster.ui.cluster.OfflineMapStore

/**
 * VelvaBex Cluster — Application
 *
 * 수동 DI 컨테이너인 [AppContainer] 를 보유합니다.
 */
class VelvaBexApp : Application() {

    /**
     * Set only in onCreate; activities read it through the application, and any read before
     * onCreate throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        CrashReportManager.install(this)
        container = AppContainer(this)
        // Kakao Safety SDK 설치 + 초기화를 앱 시작에서 전역 트리거.
        container.kakaoSafetyEngine?.installAndInitialize()
        // 오프라인 지도 저장소 초기화
        OfflineMapStore.init(this)
        // 차량 프로필이 로드된 뒤 닉네임과 VIN 끝 4자리로 초기 연결 상태를 동기화한다.
        container.appScope.launch {
            // Suspends in the app scope until a profile exists, so onCreate itself is not blocked
            // by the profile load.
            val snapshot = container.vehicleRepository.awaitProfile()
            TeslaBluetoothReceiver.syncInitialConnectedState(
                context = this@VelvaBexApp,
                vehicleNickname = snapshot.nickname,
                carNumber4 = snapshot.vin.takeLast(4),
            )
        }
    }
}
