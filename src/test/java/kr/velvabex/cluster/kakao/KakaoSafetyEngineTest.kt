/*
 * KakaoSafetyEngine must report a refused SDK certification in its state flow instead of throwing.
 * The test expects the engine to stay uninitialized and not running, with a status text and an
 * error detail.
 */
package kr.velvabex.cluster.kakao

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KakaoSafetyEngineTest {

    @Test
    fun startReportsTheSdkCertificationRefusal() {
        // The base URL lambda points at port 9 on loopback.
        val engine = KakaoSafetyEngine(ApplicationProvider.getApplicationContext()) { "http://127.0.0.1:9" }
        engine.installAndInitialize()
        val s = engine.state.value
        assertFalse(s.initialized)
        assertFalse(s.running)
        assertEquals("카카오 KNSDK 인증 실패", s.statusText)
        // errorDetail is passed as the assert message, so a wrong code shows up in the failure
        // output.
        assertTrue(s.errorDetail, s.errorDetail!!.startsWith("C103"))
    }
}
