/*
 * Checks how TeradarAiCopilot.startNavigation hands a target to navigation, reading the method
 * label it returns and the intents Robolectric records. For the map apps, each choice in settings
 * must launch its own deep link. For the car, it tries Tessie first, then a share to the car's app
 * when that call fails and the app is installed, then a geo: map link when neither works. Between
 * steps the settings or vehicle flows are awaited so that each call sees the new value.
 */
package kr.velvabex.cluster.ai

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.DefaultNavApp
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeslaNavSenderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One fixed target is used throughout, so every expected URI below repeats its name and
     * coordinates.
     */
    private val target = NavActionTarget("강남 슈퍼차저", 37.4979, 127.0276)

    /**
     * nextStartedActivity pops the queue, so each call returns the next intent launched.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun theDefaultNavAppGetsItsDeepLink() = runBlocking {
        // Each loop step writes one setting and awaits it before navigating, because the settings
        // update is asynchronous.
        val c = AppContainer(app)
        // In every link the name is percent-encoded with + for spaces. KAKAO and TMAP put
        // longitude first as x, and NAVER takes latitude first.
        val expected = mapOf(
            DefaultNavApp.KAKAO to "kakaonavi://navigate?name=%EA%B0%95%EB%82%A8+%EC%8A%88%ED%8D%BC%EC%B0%A8%EC%A0%80&x=127.0276&y=37.4979&coord_type=wgs84",
            DefaultNavApp.NAVER to "nmap://navigation?dlat=37.4979&dlng=127.0276&dname=%EA%B0%95%EB%82%A8+%EC%8A%88%ED%8D%BC%EC%B0%A8%EC%A0%80&appname=com.example.navclient",
            DefaultNavApp.TMAP to "tmap://route?goalname=%EA%B0%95%EB%82%A8+%EC%8A%88%ED%8D%BC%EC%B0%A8%EC%A0%80&goalx=127.0276&goaly=37.4979",
        )
        for ((navApp, uri) in expected) {
            c.settingsRepo.update { it.copy(defaultNavApp = navApp) }
            c.settingsRepo.settings.first { it.defaultNavApp == navApp }
            // The returned method must be the enum's name, showing that the deep-link path was
            // chosen.
            assertEquals(navApp.name, c.aiCopilot.startNavigation(target).method)
            // Only the most recent launch is read, so exactly one activity start per iteration is
            // assumed.
            assertEquals(uri, nextStarted().dataString)
        }
    }

    @Test
    fun teslaGetsTheDestinationThroughTessieThenTheTeslaAppThenAMapApp() = StubServer("vehicle_server.py").use { tessie ->
        runBlocking {
            val c = AppContainer(app)
            c.settingsRepo.update { it.copy(defaultNavApp = DefaultNavApp.TESLA) }
            // The class itself is passed, so routeHostTo replaces the static http field holding
            // the shared client.
            routeHostTo(TeslaNavSender::class.java, "api.tessie.com", tessie.baseUrl)
            // A VIN and Tessie key are enough for the first attempt to go through Tessie.
            c.vehicleRepository.save { it.copy(vin = "5YL6L2KN9UC912411", tessieApiKey = "tessie-demo-key") }
            // The profile flow is awaited because save is asynchronous.
            c.vehicleRepository.profile.first { it.tessieApiKey.isNotEmpty() }
            // No activity is launched on this path, so the next intent read is the share below.
            assertEquals("TESSIE_API", c.aiCopilot.startNavigation(target).method)

            // Changing the key to revoked-key makes the Tessie step fail.
            c.vehicleRepository.save { it.copy(tessieApiKey = "revoked-key") }
            c.vehicleRepository.profile.first { it.tessieApiKey == "revoked-key" }
            // Installing the car's app package in the shadow package manager enables the second
            // step.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.teslamotors.tesla" })
            assertEquals("TESLA_APP", c.aiCopilot.startNavigation(target).method)
            val share = nextStarted()
            // The share is an ACTION_SEND aimed at the car's app package.
            assertEquals(listOf(Intent.ACTION_SEND, "com.teslamotors.tesla"), listOf(share.action, share.`package`))
            // The shared text is the name, a newline, then a Google Maps link built from the
            // coordinates.
            assertEquals("강남 슈퍼차저\nhttps://maps.google.com/?q=37.4979,127.0276", share.getStringExtra(Intent.EXTRA_TEXT))

            shadowOf(app.packageManager).removePackage("com.teslamotors.tesla")
            // With no app and a failing key, only the map fallback is left.
            assertEquals("MAP_FALLBACK", c.aiCopilot.startNavigation(target).method)
            // The geo: URI repeats the coordinates in q, with the encoded name in parentheses.
            assertEquals("geo:37.4979,127.0276?q=37.4979,127.0276(%EA%B0%95%EB%82%A8+%EC%8A%88%ED%8D%BC%EC%B0%A8%EC%A0%80)", nextStarted().dataString)
        }
    }
}
