package kr.velvabex.cluster.ai

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.VelvaBexApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OpenRouterCallbackLinkTest {
    @Test
    fun theOpenRouterCallbackLinkOpensTheAppWithTheApiKeyHint() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("teradar://openrouter-callback?code=abc"))
        val app = ApplicationProvider.getApplicationContext<VelvaBexApp>()
        // resolveActivity yields null when no intent filter matches, which makes the compared name
        // null.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        // setup() runs create, start and resume with the link as the activity's intent.
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        // ShadowToast keeps only the latest toast, and its text must match exactly.
        assertEquals("설정에서 Google Gemini API 키를 입력해 주세요.", ShadowToast.getTextOfLatestToast())
    }
}
