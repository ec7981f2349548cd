/*
 * Drives the full MainActivity under Robolectric from its start screen: choosing "계기판 전용폰으로 시작"
 * must raise the Bluetooth permission prompt, which stays until BLUETOOTH_SCAN, BLUETOOTH_CONNECT
 * and BLUETOOTH_ADVERTISE are granted on the shadow application.
 */
package kr.velvabex.cluster.ui

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import kr.velvabex.cluster.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RequiredPermissionsStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Reads the merged tree without asserting, so a missing node gives false instead of a failure
     * and the check can serve as a waitUntil condition.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun clusterPhoneAsksForBluetoothUntilItIsGranted() {
        compose.waitUntil(15_000) { shows("계기판 전용폰으로 시작") }
        compose.onNodeWithText("계기판 전용폰으로 시작").performClick()
        compose.waitUntil(15_000) { shows("주변 기기 (블루투스) 권한") }

        // Granted in the system screen; back in the app the dialog checks again and moves on.
        shadowOf(compose.activity.application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        // Going from RESUMED down to STARTED pauses the activity, so the RESUMED step after it
        // runs a fresh onResume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(15_000) { !shows("주변 기기 (블루투스) 권한") }
    }
}
