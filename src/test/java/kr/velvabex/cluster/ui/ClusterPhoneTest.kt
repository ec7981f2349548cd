package kr.velvabex.cluster.ui

import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.ble.DualPhoneBleCodec
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.vehicle.SavedVehicle
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The cluster phone's screens from MainActivity: waiting for the main phone, then the cluster view. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ClusterPhoneTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val container get() = (compose.activity.application as VelvaBexApp).container

    /** The dashboard animates for ever, so the clock is advanced by hand until a node shows. */
    private fun click(matcher: SemanticsMatcher) = showing(matcher).performClick()

    private fun showing(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).let { nodes ->
        val deadline = System.currentTimeMillis() + 15_000
        while (nodes.fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < deadline) {
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
        nodes.onFirst().assertExists()
    }

    @Test
    fun theClusterPhoneWaitsForTheMainPhoneThenShowsItsValues() {
        compose.mainClock.autoAdvance = false
        click(hasText("계기판 전용폰으로 시작"))
        showing(hasText("메인폰 연결 대기 중"))
        // The main phone's first telemetry packet over BLE.
        val link = container.dualPhoneLink
        val packet = DualPhoneBleCodec.encodeTelemetry(DualPhoneBleCodec.EncodeInput(
            InstrumentSnapshot(speedKmh = 88, gear = Gear.D, simulated = true), null, AppSettings(), TeslaLiveTelemetry(),
            false, null, null, 1, "1", false, "", true, 1,
        ))
        // The main phone keeps sending; the link's own loops may still be settling the handshake.
        repeat(50) {
            if (link.remoteSnapshot.value == null) {
                link.clusterHandshakeCompleted = true
                link.handleIncomingTelemetryBytes(packet)
            }
        }
        // The cluster view replaces the waiting screen and shows the main phone's speed.
        showing(hasText("${link.remoteSnapshot.value!!.speedKmh}"))
        assertEquals(0, compose.onAllNodes(hasText("메인폰 연결 대기 중")).fetchSemanticsNodes().size)
        showing(hasContentDescription("메뉴"))
    }
}
