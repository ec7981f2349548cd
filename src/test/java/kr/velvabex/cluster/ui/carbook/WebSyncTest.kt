/*
 * Checks how records from the web sync sources land in a CarBookRepository built over the plain
 * Robolectric Application. On the direct path a session cookie from a login to the StubServer run
 * from websync_server.py is copied into CookieManager for each source with a cookie domain,
 * DirectWebSyncClient is pointed at that server, and applyDirectWebSyncJson fetches and applies
 * each source, handing a source to the hidden web view through bg when it cannot. Other tests feed
 * JSON straight to applyExtractedWebSyncJson or through HeadlessWebSyncBridge, which takes results
 * only while its web view is on the source's own page.
 */
package kr.velvabex.cluster.ui.carbook

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.carbook.ChargingRecord
import kr.velvabex.cluster.carbook.DirectWebSyncClient
import kr.velvabex.cluster.carbook.RecordSource
import kr.velvabex.cluster.carbook.StubServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSyncTest {
    /**
     * A getter, so each use reads the current test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Epoch milliseconds in the system zone for day d, hour h and minute m of the one month the
     * summaries below query; ms(7, 9, 35) is day 7 at 09:35.
     */
    private fun ms(d: Int, h: Int, m: Int = 0) = LocalDateTime.of(2026, 3, d, h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun directFetchAfterLoginImportsTollsAndSettlesCharges() = StubServer("websync_server.py").use { site ->
        runBlocking {
            val repo = CarBookRepository(app)
            // the login the modal's web view does, leaving its session cookie in the CookieManager
            val login = OkHttpClient.Builder().followRedirects(false).build().newCall(
                Request.Builder().url(site.baseUrl + "/login")
                    .post(FormBody.Builder().add("id", "driver01").add("pw", "drive-1234").build()).build()
            ).execute()
            // Keeps only name=value, dropping attributes such as Path after the first semicolon.
            val cookie = login.header("Set-Cookie")!!.substringBefore(";")
            // Sources with a blank cookieDomain take no cookie.
            WebSyncSource.entries.filter { it.cookieDomain.isNotBlank() }.forEach { CookieManager.getInstance().setCookie(it.cookieDomain, cookie) }
            DirectWebSyncClient.baseUrlOverride = site.baseUrl
            // One charge from 09:00 to 09:35 on day 7 with energy but no cost, as BLE_AUTO records
            // it, for a later payment to settle.
            repo.addChargingRecord(ChargingRecord(ms(7, 9, 35), ms(7, 9), ms(7, 9, 35), "급속 충전소", energyAddedKwh = 25.0, source = RecordSource.BLE_AUTO))
            val bg = mutableStateOf<WebSyncSource?>(null)
            val tick = mutableIntStateOf(0)
            for (src in listOf(WebSyncSource.HIPASS, WebSyncSource.NAVER_PAY, WebSyncSource.EV_OR_KR)) {
                applyDirectWebSyncJson(src, repo, 12000, app, mutableStateOf(repo.state.value), tick, bg)
            }
            // Every direct fetch worked, so bg stays null while tick rises once per source, to 3.
            assertEquals(null to 3, bg.value to tick.intValue)
            val book = repo.state.value
            assertEquals(3000L, book.monthSummary(2026, 3, 0.0).tollCostWon)
            // Two charges in this order and none still named "급속 충전소", so the unpriced BLE record
            // is not left as a separate entry.
            assertEquals(listOf("환경부 양재 충전소" to 8874L, "채비 급속충전" to 12000L), book.chargingRecords.map { it.stationName to it.costWon })
            assertEquals("환경부", book.chargingRecords[0].operatorName)
            // with the session gone the direct path gives up and hands the source to the hidden web view
            CookieManager.getInstance().removeAllCookies(null)
            // With no cookie the direct fetch cannot sign in, and the source is handed on through
            // bg.
            applyDirectWebSyncJson(WebSyncSource.HIPASS, repo, null, app, mutableStateOf(book), tick, bg)
            assertEquals(WebSyncSource.HIPASS, bg.value)
            // Resets the shared override to empty.
            DirectWebSyncClient.baseUrlOverride = ""
        }
    }

    @Test
    fun twoPaymentsOnTheDayOfOneUnpricedChargeKeepBothAmounts() {
        val repo = CarBookRepository(app)
        // One unpriced 25 kWh charge ending at 09:35 on day 7; both payments that day, at 09:40
        // and 18:20, must keep their amounts, sorted since record order is not fixed.
        repo.addChargingRecord(ChargingRecord(ms(7, 9, 35), ms(7, 9), ms(7, 9, 35), "급속 충전소", energyAddedKwh = 25.0, source = RecordSource.BLE_AUTO))
        applyExtractedWebSyncJson(
            repo, null, WebSyncSource.NAVER_PAY,
            """[{"date":"2026.03.07 09:40","amount":12000},{"date":"2026.03.07 18:20","amount":8000}]""",
        )
        assertEquals(listOf(8000L, 12000L), repo.state.value.chargingRecords.map { it.costWon }.sorted())
    }

    @Test
    fun bridgeTakesResultsOnlyFromTheSourcesOwnPages() {
        val repo = CarBookRepository(app)
        val results = mutableListOf<String>()
        var expired = 0
        // The bridge judges the page by the URL last loaded into this web view.
        val webView = WebView(app)
        // Only the result callback and the expiry counter are observed; the other holders, sets
        // and arrays start empty.
        val bridge = HeadlessWebSyncBridge(
            Handler(Looper.getMainLooper()), webView, WebSyncSource.HIPASS, Ref.BooleanRef(), app,
            { raw -> results += applyExtractedWebSyncJson(repo, null, WebSyncSource.HIPASS, raw) },
            mutableSetOf(), JSONArray(), Ref.IntRef(), Ref.BooleanRef(), Ref.IntRef(), Ref.IntRef(), Ref.BooleanRef(),
            emptyList(), Ref.IntRef(), mutableSetOf(), JSONArray(), Ref.IntRef(), { expired++ },
        )
        val page = """[{"date":"2026.03.02 08:10","place":"서울TG","amount":1800}]"""
        webView.loadUrl("https://evil.example/usepculr")
        // While the web view is on a foreign page, neither the expiry call nor the result may
        // reach its callback.
        bridge.onAuthExpired()
        bridge.onResult(page)
        // Runs whatever the bridge queued on the main looper's Handler before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>() to 0, results to expired)
        // Once on the source's syncUrl, the same JSON is accepted: one toll added, zero skipped as
        // duplicates, titled with its place.
        webView.loadUrl(WebSyncSource.HIPASS.syncUrl)
        bridge.onResult(page)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("하이패스 1건 자동 등록 (중복 0건 제외)"), results)
        assertEquals(listOf("하이패스 (서울TG)"), repo.state.value.expenses.map { it.title })
    }
}
