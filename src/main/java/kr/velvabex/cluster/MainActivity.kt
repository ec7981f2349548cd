/*
 * Hosts the app's Compose UI and ties app services to the activity lifecycle. The instrument
 * engine and the dual phone link start in onCreate, and session watching runs between onStart and
 * onStop. onResume and onUserLeaveHint decide whether the floating navigation overlay is hidden or
 * shown. A touch or key press wakes a sleeping cluster screen when this phone has the cluster
 * display role. Two volatile companion flags share foreground state and a one-shot overlay
 * suppression with other code.
 */
package kr.velvabex.cluster

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.AppRoot
import kr.velvabex.cluster.ui.common.hasOverlayPermissionSafe
import kr.velvabex.cluster.ui.theme.VelvaBexTheme

class MainActivity : ComponentActivity() {

    /**
     * Read from the application on every access; Android runs the application's onCreate, which
     * sets it, before any activity is created.
     */
    private val container: AppContainer
        get() = (application as VelvaBexApp).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 시스템바를 투명하게 두고 우리 UI를 가장자리까지 확보
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // 화면 항상 켜짐: 설정(keepScreenOn)을 따른다
        lifecycleScope.launch {
            container.settingsRepo.settings.map { it.keepScreenOn }.distinctUntilChanged().collect { on ->
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        // 잠금 화면 위 활성화
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use the activity methods; older releases use the deprecated window
            // flags for the same effect.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // 인스트루먼트 엔진 가동
        container.instrumentEngine.start()
        // 듀얼 폰 링크도 즉시 가동해 둔다.
        container.dualPhoneLink.ensureStarted()

        // Handles a deep link that launched the activity; links that arrive later come through
        // onNewIntent.
        handleOpenRouterCallbackIntent(intent)

        setContent {
            VelvaBexTheme {
                AppRoot(container = container)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent return the newest link rather than
        // the launch intent.
        setIntent(intent)
        handleOpenRouterCallbackIntent(intent)
    }

    private fun handleOpenRouterCallbackIntent(intent: Intent?) {
        // A null intent, or one without a data URI, does nothing.
        val data = intent?.data ?: return
        // teradar://openrouter-callback 딥링크로 들어오면 API 키 입력 안내만 보여 준다.
        if (data.scheme == "teradar" && data.host == "openrouter-callback") {
            Toast.makeText(
                this,
                "설정에서 Google Gemini API 키를 입력해 주세요.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only the first press of a gesture wakes the screen, and only on a cluster display phone
        // whose screen is asleep. The event is still passed on, so the same touch also reaches the
        // UI.
        if (
            ev != null &&
            ev.actionMasked == MotionEvent.ACTION_DOWN &&
            container.settingsRepo.settings.value.phoneRole == PhoneRole.CLUSTER_DISPLAY &&
            !container.dualPhoneLink.isClusterScreenAwake.value
        ) {
            container.dualPhoneLink.onUserTouchWake()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Applies the same wake check as for touches, here to key presses.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            container.settingsRepo.settings.value.phoneRole == PhoneRole.CLUSTER_DISPLAY &&
            !container.dualPhoneLink.isClusterScreenAwake.value
        ) {
            container.dualPhoneLink.onUserTouchWake()
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start as well as in onCreate. The session watching below is paired with
        // stopSessionWatch in onStop.
        container.dualPhoneLink.ensureStarted()
        // 세션 감시 시작
        container.authRepository.startSessionWatch()
        // 세션 검증
        lifecycleScope.launch {
            // Verification runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // first.
            container.authRepository.verifySession()
        }
    }

    override fun onResume() {
        super.onResume()
        MainActivity.isForeground = true
        // 앱이 다시 전경으로 들어왔으면 억제 플래그 초기화 + 오버레이 즉시 닫기
        MainActivity.suppressNextOverlayOnce = false
        kr.velvabex.cluster.service.FloatingNavOverlayService.hide(this)
        // Tesla 연결 상태 재동기화
        val vehicleProfile = container.vehicleRepository.profile.value
        kr.velvabex.cluster.service.TeslaBluetoothReceiver.syncInitialConnectedState(
            context = this,
            vehicleNickname = vehicleProfile.nickname,
            carNumber4 = vehicleProfile.vin.takeLast(4),
        )
        // 페어링된 차량이 있고 클러스터 디스플레이 역할이 아니면 라이브 링크에 전경 복귀를 알린다.
        if (vehicleProfile.isPaired && vehicleProfile.vin.length == 17) {
            val currentRole = container.settingsRepo.settings.value.phoneRole
            if (currentRole != kr.velvabex.cluster.core.settings.PhoneRole.CLUSTER_DISPLAY) {
                container.teslaLiveLink.onAppForegrounded(vehicleProfile.vin)
            }
        }
        // 대기 중이던 OTA 설치를 권한이 있으면 재개
        container.otaManager.resumePendingInstallIfPermitted()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // 1회성 억제 — 다음 resume 시점에 해제되므로 딱 이번 한 번만 막아 준다.
        if (MainActivity.suppressNextOverlayOnce) {
            MainActivity.suppressNextOverlayOnce = false
            return
        }
        // 로그인 상태가 아니면 오버레이(HUD)를 띄우지 않는다.
        if (container.authRepository.state.value !is kr.velvabex.cluster.auth.AuthState.LoggedIn) {
            kr.velvabex.cluster.service.FloatingNavOverlayService.hide(this)
            return
        }
        // D 기어가 아닐 때(P/R/N 등)엔 플로팅 HUD를 띄우지 않는다 — 매번 스냅샷으로 게이트한다.
        val snap = container.instrumentEngine.snapshot.value
        if (snap.gear != kr.velvabex.cluster.core.model.Gear.D) {
            kr.velvabex.cluster.service.FloatingNavOverlayService.hide(this)
            return
        }
        // 백그라운드 진입 시 플로팅 오버레이 게이트 — 설정 스위치 + 오버레이 권한이 모두 충족되고
        // 클러스터 디스플레이 역할이 아닐 때만 HUD를 띄운다.
        val s = container.settingsRepo.settings.value
        // If any condition here fails, nothing is called, and the overlay keeps whatever state it
        // already had.
        if (
            s.floatingOverlayEnabled &&
            s.phoneRole != kr.velvabex.cluster.core.settings.PhoneRole.CLUSTER_DISPLAY &&
            hasOverlayPermissionSafe(this)
        ) {
            kr.velvabex.cluster.service.FloatingNavOverlayService.show(this)
        }
    }

    override fun onPause() {
        // Mirrors onResume, so the flag is true only between resume and pause.
        MainActivity.isForeground = false
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        container.authRepository.stopSessionWatch()
    }

    companion object {
        /** 메인 액티비티가 전면에 있으면 true. */
        @Volatile
        var isForeground: Boolean = false

        /**
         * 1회성 오버레이 억제 플래그 — `true`이면 다음 `onUserLeaveHint` 한 번만 오버레이 표시를
         * 건너뛰고 즉시 `false`로 되돌린다. `onResume`에서도 `false`로 초기화된다.
         */
        @Volatile
        var suppressNextOverlayOnce: Boolean = false
    }
}
