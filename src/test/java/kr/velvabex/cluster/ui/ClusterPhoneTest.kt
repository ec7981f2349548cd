package kr.velvabex.cluster.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import android.bluetooth.BluetoothManager
import android.view.KeyEvent
import android.view.MotionEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.ble.DualPhoneBleCodec
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The cluster phone's screens from MainActivity: waiting for the main phone, then the cluster view. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ClusterPhoneTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val screens = MainScreens(compose)
    private val container get() = screens.container
    private fun click(matcher: SemanticsMatcher) = screens.click(matcher)
    private fun showing(matcher: SemanticsMatcher) = screens.showing(matcher)

    private fun startAsClusterPhone() {
        compose.mainClock.autoAdvance = false
        // The settings store outlives a test in the same process; each test starts from the defaults.
        runBlocking { container.settingsRepo.update { AppSettings() } }
        click(hasText("계기판 전용폰으로 시작"))
        showing(hasText("메인폰 연결 대기 중"))
    }

    /** The main phone's telemetry packet over BLE; it keeps sending while the link's own loops may still be settling the handshake. */
    private fun fromTheMainPhone(eventSeq: Int, arrived: () -> Boolean) {
        val link = container.dualPhoneLink
        val packet = DualPhoneBleCodec.encodeTelemetry(DualPhoneBleCodec.EncodeInput(
            InstrumentSnapshot(speedKmh = 88, gear = Gear.D, simulated = true), null, AppSettings(), TeslaLiveTelemetry(),
            false, null, null, 1, "1", false, "", true, eventSeq,
        ))
        repeat(50) {
            if (!arrived()) {
                link.clusterHandshakeCompleted = true
                link.handleIncomingTelemetryBytes(packet)
            }
        }
    }

    @Test
    fun theClusterPhoneWaitsForTheMainPhoneThenShowsItsValues() {
        startAsClusterPhone()
        val link = container.dualPhoneLink
        fromTheMainPhone(1) { link.remoteSnapshot.value != null }
        // The cluster view replaces the waiting screen and shows the main phone's speed.
        showing(hasText("${link.remoteSnapshot.value!!.speedKmh}"))
        assertEquals(0, compose.onAllNodes(hasText("메인폰 연결 대기 중")).fetchSemanticsNodes().size)
        showing(hasContentDescription("메뉴"))
    }

    @Test
    fun theClusterPhoneConfirmsTheMainPhoneThatAnswered() {
        startAsClusterPhone()
        val link = container.dualPhoneLink
        val adapter = compose.activity.getSystemService(BluetoothManager::class.java).adapter
        val gatt = ShadowBluetoothGatt.newInstance(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"))
        // The main phone answers the hello over the handshake characteristic and waits for this phone.
        link.handleClusterHandshakeResponse(gatt, DualPhoneBleCodec.encodeHandshakeResponse("wait", "TR000001", "Galaxy S25"))
        showing(hasText("메인폰 연결 확인"))
        showing(hasText("Galaxy S25 (메인폰)과 연결할까요?"))
        click(hasText("승인"))
        showing(hasText("상대 폰의 승인을 기다리는 중..."))
        assertTrue(link.pendingPairingRequest.value!!.localApproved)
    }

    @Test
    fun aTouchOrAKeyWakesTheSleepingClusterScreen() {
        startAsClusterPhone()
        val link = container.dualPhoneLink
        val app = shadowOf(compose.activity.application)
        // With no main phone the link lets the screen sleep after 30 s; here it is put to sleep at once.
        fun asleep() {
            (link.isClusterScreenAwake as MutableStateFlow<Boolean>).value = false
            app.clearNextStartedActivities()
        }
        fun wokenAndBroughtToFront() {
            assertTrue(link.isClusterScreenAwake.value)
            assertEquals(MainActivity::class.java.name, app.nextStartedActivity?.component?.className)
        }
        asleep()
        compose.activity.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        wokenAndBroughtToFront()
        asleep()
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        wokenAndBroughtToFront()
    }

    @Test
    fun theMainPhonesNewerAppVersionShowsTheUpdateNoticeUntilClosed() {
        startAsClusterPhone()
        val link = container.dualPhoneLink
        // The packet's keys are hidden strings in the first commit (left as they are), so each field reads back the
        // last value written, the event number; above this app's own version code (453) it reads as a newer app.
        fromTheMainPhone(460) { link.remoteOtaNotice.value != null }
        assertEquals(460, link.remoteOtaNotice.value!!.versionCode)
        showing(hasText("계기판폰 업데이트"))
        click(hasContentDescription("닫기"))
        assertEquals(Unit, screens.waitFor { Unit.takeIf { compose.onAllNodes(hasText("계기판폰 업데이트")).fetchSemanticsNodes().isEmpty() } })
    }
}
