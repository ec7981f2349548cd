package kr.velvabex.cluster.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import kr.velvabex.cluster.core.settings.AppSettings
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.SavedVehicle
import org.junit.Assert.assertTrue

/** MainActivity's screens as a user reaches them. The dashboard animates for ever, so the clock is advanced by hand until a node shows. */
class MainScreens(private val compose: AndroidComposeTestRule<*, MainActivity>) {
    val container get() = (compose.activity.application as VelvaBexApp).container

    fun click(matcher: SemanticsMatcher) = showing(matcher).performClick()

    fun showing(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).let { nodes ->
        waitFor { nodes.fetchSemanticsNodes().ifEmpty { null } }
        nodes.onFirst().assertExists()
    }

    /** Signs the stand-in's driver in and opens [page] from the dashboard's bottom bar; off the dashboard the clock runs by itself again. */
    fun open(nas: StubServer, page: SubPage) {
        compose.mainClock.autoAdvance = false
        container.signedIn(nas, "driver01", "drive-1234")
        click(hasContentDescription(page.label) and hasClickAction())
        compose.mainClock.advanceTimeBy(500)
        compose.mainClock.autoAdvance = true
    }

    fun <T : Any> waitFor(ms: Long = 15_000, get: () -> T?): T? {
        val deadline = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < deadline) {
            get()?.let { return it }
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(20)
        }
        return get()
    }
}

/** Points the app at the backend stand-in and signs in, consent and profile done, with one car in the garage. */
fun AppContainer.signedIn(nas: StubServer, user: String, password: String) = runBlocking {
    settingsRepo.update {
        AppSettings().copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl,
            driveInputSource = DriveInputSource.SIMULATOR, useRealtime3dModel = false)
    }
    settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
    assertTrue(authRepository.login(user, password, true) is LoginResult.Success)
    authRepository.submitConsent(false).getOrThrow()
    authRepository.completeProfileSetup()
    vehicleRepository.addVehicle(SavedVehicle("5YJ3E1EA7RF000001", "하얀 모델3"))
}
