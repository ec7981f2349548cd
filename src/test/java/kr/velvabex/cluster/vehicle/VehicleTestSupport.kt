package kr.velvabex.cluster.vehicle

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.robolectric.Shadows.shadowOf

/** A container whose backend is the NAS stand-in at [nasBaseUrl]. */
suspend fun containerOnBackend(nasBaseUrl: String): AppContainer {
    val container = AppContainer(ApplicationProvider.getApplicationContext())
    container.vinDecoderBaseUrl = "http://127.0.0.1:1" // no outside calls; tests that decode point it at the stand-in
    container.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nasBaseUrl) }
    awaitTrue { container.settingsRepo.settings.value.activeBaseUrl == nasBaseUrl }
    return container
}

/** Waits for [check], running the main looper's queued work meanwhile (the test runs on it). */
suspend fun awaitTrue(check: suspend () -> Boolean) = withTimeout(10_000) {
    while (!check()) {
        shadowOf(Looper.getMainLooper()).idle()
        delay(50)
    }
}
