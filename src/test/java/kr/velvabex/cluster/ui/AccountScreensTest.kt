/*
 * Drives the account flows under Robolectric against a stub backend process, checking both the
 * Compose UI and the repositories' state flows. Each network test starts a StubServer, builds a
 * fresh AppContainer aimed at it through containerOn, then logs in or runs a flow. The rule chain
 * first registers a launcher activity and marks the system credential service unavailable, and
 * only then starts the Compose rule. The tests cover consent, Google sign-in with profile setup,
 * profile editing with logout and withdrawal, profile photo copying, the OTA download and install
 * hand-off, and the forced update the stub triggers.
 */
package kr.velvabex.cluster.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.auth.AuthErrorCode
import kr.velvabex.cluster.auth.AuthState
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ota.OtaState
import kr.velvabex.cluster.ui.auth.ConsentScreen
import kr.velvabex.cluster.ui.auth.googleLoginFlow
import kr.velvabex.cluster.ui.common.OnboardingProfileScreen
import kr.velvabex.cluster.ui.common.saveProfileEditPhoto
import kr.velvabex.cluster.ui.ota.OtaUpdateAndReleaseNotesDialog
import kr.velvabex.cluster.ui.settings.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.annotation.Config
import standin.google.GoogleAccountStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountScreensTest {
    private val compose = createComposeRule()
    /**
     * A getter, so each use reads the application context of the current test run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The outer rule's before() runs ahead of the Compose rule. The ComponentActivity that
     * createComposeRule launches is therefore already known to the shadow package manager, with a
     * MAIN/LAUNCHER filter.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val name = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).apply {
                addActivityIfNotPresent(name)
                addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            // Robolectric's system credential service never answers; as on a device without it, Credential
            // Manager then asks the providers the package declares.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        }
    }).around(compose)

    /**
     * Builds a new container and switches its endpoint to the stub's URL. Waiting for the settings
     * flow to report that URL as active makes sure that calls made right after this return reach
     * the stub.
     */
    private fun containerOn(nas: StubServer) = AppContainer(app).also { c ->
        runBlocking {
            c.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
            c.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
        }
    }

    /**
     * Returns null whenever the state is not LoggedIn, so waitUntil predicates can poll it before
     * a login or profile change lands.
     */
    private fun session(c: AppContainer) = (c.authRepository.state.value as? AuthState.LoggedIn)?.session

    @Test
    fun consentScreenSendsTermsAndMarketingConsent() = StubServer("nas_server.py").use { nas ->
        val c = containerOn(nas)
        // Logging in as the stub's driver leaves a consent version pending, which the screen below
        // must clear.
        runBlocking { c.authRepository.login("driver01", "drive-1234", true) }
        assertEquals("2026-01", c.authRepository.pendingConsentVersion.value)
        compose.setContent { ConsentScreen(c) }
        // Scrolling before each click brings buttons below the visible part of the consent screen
        // into view.
        compose.onNodeWithText("전체 동의").performScrollTo().performClick()
        compose.onNodeWithText("동의하고 시작").performScrollTo().performClick()
        // Submitting the consent runs asynchronously, so the test polls for up to 10 s for the
        // pending version to clear instead of asserting right after the click.
        compose.waitUntil(10_000) { c.authRepository.pendingConsentVersion.value == null }
        // After the agree-all tap, the stored marketing consent reads agreed.
        assertEquals(true, c.authRepository.marketingConsent.value?.agreed)
        // Settings' switch withdraws the marketing consent on the backend.
        assertFalse(runBlocking { c.authRepository.setMarketingConsent(false) }.getOrThrow().agreed)
    }

    @Test
    fun googleSignInOfANewUserLeadsToProfileSetup() = StubServer("nas_server.py").use { nas ->
        val c = containerOn(nas)
        // Credential Manager finds the Google sign-in stand-in as it finds providers: by a service's meta-data.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = GoogleAccountStandIn::class.java.name
            metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
        })
        var error: String? = null
        GoogleAccountStandIn.deviceAccount = null
        runBlocking { googleLoginFlow(app, c, {}, { error = it }) }
        assertTrue(error!!.startsWith("기기에 로그인된 Google 계정을 찾을 수 없습니다"))
        // With an account present, the same flow signs in a Google user whom the backend treats as
        // new, so profile setup is still required.
        GoogleAccountStandIn.deviceAccount = "minji@example.com"
        runBlocking { googleLoginFlow(app, c, {}, { error = it }) }
        assertNull(error)
        assertEquals("google", session(c)!!.authProvider)
        assertTrue(c.authRepository.needsProfileSetup.value)

        // What AppRoot shows a new Google user.
        compose.setContent { OnboardingProfileScreen(c, session(c)!!) { c.authRepository.completeProfileSetup() } }
        // onNode requires exactly one match, so the screen must have a single editable text field:
        // the display name.
        compose.onNode(hasSetTextAction()).performTextReplacement("민지")
        compose.onNodeWithContentDescription("아기 해태").performScrollTo().performClick()
        compose.onNodeWithText("시작하기").performScrollTo().performClick()
        compose.waitUntil(10_000) { !c.authRepository.needsProfileSetup.value }
        assertEquals("민지", session(c)!!.displayName)
        assertEquals("HAETAE", c.settingsRepo.settings.value.profileAvatarPreset)
        // verifySession reloads the session from the backend, so the next check proves the stub
        // stored the name and not only the local session.
        runBlocking { c.authRepository.verifySession() }
        assertEquals("민지", session(c)!!.displayName) // the backend keeps the new name
    }

    @Test
    fun settingsEditProfileLogOutAndWithdraw() = StubServer("nas_server.py").use { nas ->
        val c = containerOn(nas)
        runBlocking { c.authRepository.login("driver01", "drive-1234", true) }
        compose.setContent { SettingsScreen(c, {}, {}) }
        // Settings is a scrolling list. Scrolling the one scrollable node to the text first brings
        // off-screen items into composition so that they can be clicked.
        fun tap(text: String) {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
            compose.onNodeWithText(text).performClick()
        }
        tap("프로필 편집")
        // The name field is found by a set-text action together with its current value, the stub
        // user's display name.
        compose.onNode(hasSetTextAction() and hasText("운전자")).performTextReplacement("새벽운전")
        compose.onNodeWithText("저장").performClick()
        compose.waitUntil(10_000) { session(c)?.displayName == "새벽운전" }

        tap("로그아웃")
        compose.waitUntil(10_000) { c.authRepository.state.value is AuthState.LoggedOut }
        assertEquals("사용자가 로그아웃했습니다.", (c.authRepository.state.value as AuthState.LoggedOut).reason)

        // Withdrawal needs a session, so the test logs in again. The flow then passes through a
        // confirm button and a completion dialog that is awaited before it is dismissed.
        runBlocking { c.authRepository.login("driver01", "drive-1234", true) }
        tap("회원 탈퇴")
        compose.onNodeWithText("탈퇴하기").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("회원탈퇴가 완료되었습니다.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("확인").performClick()
        assertTrue(c.authRepository.state.value is AuthState.LoggedOut)
        // The cast throws if this login succeeds. After withdrawal the stub must reject the same
        // credentials as invalid.
        val again = runBlocking { c.authRepository.login("driver01", "drive-1234", true) } as LoginResult.Failure
        assertEquals(AuthErrorCode.INVALID_CREDENTIALS, again.code)
    }

    @Test
    fun pickedProfilePhotoIsCopiedIntoAppStorage() {
        // Four known bytes stand in for the picked image, so the copy can be compared byte for
        // byte.
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The photo file name starts empty and a preset starts selected; saving a photo must fill
        // the name and clear the preset.
        val photoFile = mutableStateOf("")
        val presetId = mutableStateOf("TIGER")
        runBlocking { saveProfileEditPhoto(app, Uri.fromFile(picked), photoFile, presetId) }
        assertEquals("", presetId.value)
        // The copy lands in the profile folder under filesDir, named by what saveProfileEditPhoto
        // wrote into photoFile.
        assertEquals(listOf<Byte>(1, 2, 3, 4), File(File(app.filesDir, "profile"), photoFile.value).readBytes().toList())
    }

    @Test
    fun newerBuildFromTheBackendIsCheckedAndHandedToTheInstaller() = StubServer("nas_server.py").use { nas ->
        val c = containerOn(nas)
        // The check fills uiState from the stub. The dialog reads uiState as collected state, so
        // it recomposes as the download changes it.
        runBlocking { c.otaManager.checkForUpdate() }
        compose.setContent {
            OtaUpdateAndReleaseNotesDialog(c.otaManager.uiState.collectAsState().value, {}) {
                runBlocking { downloadOtaUpdate(c, mutableStateOf(c.otaManager.uiState.value)) }
            }
        }
        compose.onNodeWithText("소프트웨어 업데이트 · v1.6.63").assertExists()
        compose.onNodeWithText("계기판 글꼴 개선").assertExists()
        // The !! fails the test here if the stub offered no update.
        val info = c.otaManager.uiState.value.info!!

        // A download whose bytes don't match the SHA-256 the backend gave is refused.
        runBlocking { c.otaManager.downloadAndInstall(info.copy(sha256 = "0".repeat(64))) }
        // The refused download surfaces as an error message in uiState rather than as a thrown
        // exception.
        assertTrue(c.otaManager.uiState.value.errorMessage!!.startsWith("APK 파일 해시가"))

        // The device's package manager reads the archive as this app's build 454, signed like the installed one.
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("c0ffee"))) }
        shadowOf(app.packageManager).apply {
            setCanRequestPackageInstalls(true)
            getInternalMutablePackageInfo(app.packageName).signingInfo = signing
            // The archive info is keyed by the path the download writes to in the cache's ota
            // folder. Parsing that file therefore returns this package name, version code and
            // signer.
            setPackageArchiveInfo(File(app.cacheDir, "ota/velvabex-latest.apk").path, PackageInfo().apply {
                packageName = app.packageName
                longVersionCode = 454
                signingInfo = signing
            })
        }
        compose.onNodeWithText("업데이트 다운로드 및 설치").performClick()
        // Robolectric records started activities instead of running them; the next recorded one
        // must be the installer's view intent.
        val install = shadowOf(app).nextStartedActivity
        assertNull(c.otaManager.uiState.value.errorMessage)
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over as a content URI under the app's fileprovider authority, not as a
        // file URI.
        assertEquals("content://${app.packageName}.fileprovider/ota/velvabex-latest.apk", install.data!!.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // After the hand-off, the manager's state machine sits in ReadyToInstall.
        assertTrue(c.otaManager.state.value is OtaState.ReadyToInstall)
    }

    @Test
    fun http426FromTheBackendOpensTheMandatoryUpdate() = StubServer("nas_server.py", "--min-version-code", "454").use { nas ->
        val c = containerOn(nas)
        // The login fails, and the refusal alone must open the update dialog.
        assertTrue(runBlocking { c.authRepository.login("driver01", "drive-1234", true) } is LoginResult.Failure)
        // The modal opens asynchronously after the failed call, so the test waits until it is both
        // open and mandatory.
        compose.waitUntil(10_000) { c.otaManager.uiState.value.run { isModalOpen && isMandatory } }
        // The mandatory update offers the stub's minimum version code.
        assertEquals(454, c.otaManager.uiState.value.info!!.versionCode)
    }
}
