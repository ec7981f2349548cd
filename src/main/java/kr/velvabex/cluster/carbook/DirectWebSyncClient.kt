/*
 * The fast path of web sync: asks a source's history page for its rows as JSON with the session
 * cookies the login left in the CookieManager, without a web view. A page that answers with HTML,
 * a redirect to the login or nothing usable gives null, and the caller then collects the source
 * in the hidden web view instead.
 */
package kr.velvabex.cluster.carbook

import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.ui.carbook.WebSyncSource
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object DirectWebSyncClient {

    /** 사이트 요청을 보낼 다른 서버 (예: 로컬 대역 서버 http://127.0.0.1:8767). 비어 있으면 각 사이트. */
    @Volatile var baseUrlOverride: String = ""

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val req = chain.request()
            val base = baseUrlOverride.toHttpUrlOrNull() ?: return@addInterceptor chain.proceed(req)
            chain.proceed(req.newBuilder().url(req.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()).build())
        }
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Rows of [src] as a JSON array text in the shape the page scripts report (Naver Pay rows
     * narrowed to the charging keywords), or null when the direct fetch gives nothing.
     */
    suspend fun tryDirectFetchJson(src: WebSyncSource, naverPayKeywords: List<String>): String? = withContext(Dispatchers.IO) {
        if (src.syncUrl.isBlank()) return@withContext null
        val cookie = runCatching { CookieManager.getInstance().getCookie(src.cookieDomain) }.getOrNull()
        if (cookie.isNullOrBlank()) return@withContext null
        runCatching {
            val req = Request.Builder().url(src.syncUrl)
                .header("Cookie", cookie)
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .header("User-Agent", WebSyncSessionKeeper.userAgentFor(src.name))
                .get().build()
            val body = client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string().orEmpty().trim() else "" }
            val rows = when {
                body.startsWith("[") -> JSONArray(body)
                body.startsWith("{") -> JSONObject(body).let { it.optJSONArray("items") ?: it.optJSONArray("list") ?: it.optJSONArray("data") }
                else -> null
            } ?: return@runCatching null
            val out = JSONArray()
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                if (src == WebSyncSource.NAVER_PAY && naverPayKeywords.none { row.optString("title").contains(it, ignoreCase = true) }) continue
                out.put(row)
            }
            out.takeIf { it.length() > 0 }?.toString()
        }.getOrNull()
    }
}
