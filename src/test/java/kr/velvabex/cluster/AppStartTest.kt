/*
 * The app's start under Robolectric, as Android runs it: VelvaBexApp from the manifest, then
 * MainActivity created, started and resumed. The screens reached are saved as PNGs under
 * target/screens/ and their texts printed; README's start command runs this class.
 */
package kr.velvabex.cluster

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import java.io.File
import kr.velvabex.cluster.auth.AuthRepository
import kr.velvabex.cluster.auth.AuthState
import kr.velvabex.cluster.core.settings.PhoneRole
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Saves the top window (a dialog if one shows) as target/screens/<name>.png and prints its texts. */
    private fun saveScreen(name: String) {
        compose.waitForIdle()
        val top = compose.onAllNodes(isRoot()).onLast()
        val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: compose.activity.window
        val file = File(File("target/screens").apply { mkdirs() }, "$name.png")
        file.outputStream().use { window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        println("screen $name -> $file: ${texts(top.fetchSemanticsNode()).joinToString(" | ")}")
    }

    @Test
    fun loggedOutUserSeesLoginScreen() {
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("Google 계정으로 시작").fetchSemanticsNodes().isNotEmpty()
        }
        saveScreen("01-login")
        compose.onNodeWithText("Google 계정으로 시작").assertIsDisplayed()
        // The hidden admin entry: ten taps on the version label open the id/password dialog.
        repeat(10) { compose.onNodeWithText("내편 v1.6.62-debug").performClick() }
        saveScreen("02-admin-login")
        compose.onNodeWithText("계정 로그인").assertIsDisplayed()
        compose.onNodeWithText("닫기").performClick()
        // Starting as the cluster phone needs no account: an offline session in the cluster role.
        val container = (compose.activity.application as VelvaBexApp).container
        compose.onNodeWithText("계기판 전용폰으로 시작").performClick()
        compose.waitUntil(15_000) {
            (container.authRepository.state.value as? AuthState.LoggedIn)?.session?.token ==
                AuthRepository.OFFLINE_CLUSTER_TOKEN
        }
        assertEquals(PhoneRole.CLUSTER_DISPLAY, container.settingsRepo.settings.value.phoneRole)
        saveScreen("03-cluster-phone")
    }
}
