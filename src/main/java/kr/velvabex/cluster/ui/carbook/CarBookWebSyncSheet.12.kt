/*
 * Shows a full-width dialog with a WebView for one WebSyncSource, where the user signs in and JSON
 * responses the page receives are collected and passed to onCookieSaved as a JSON array string.
 * After each page finishes on an allowed https origin, an injected script wraps fetch (for HIPASS
 * also XMLHttpRequest) so matching responses reach the "__cb" bridge, which timestamps them and
 * appends them to a per-source array. A bridge report, a main-frame load error or a matching
 * request URL each post a delayed delivery, and the shared hitFallbackScheduled flag lets only the
 * first one that runs deliver. The WebView is stopped and destroyed when the dialog leaves
 * composition.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

// Only https pages on the source's own domain may talk to the JS bridge.
private fun isAllowedBridgeOrigin(webView: WebView, source: WebSyncSource, urlStr: String?): Boolean {
    // A null URL becomes an empty string, which parses to a Uri with no scheme and no host, so it
    // fails the https test below and returns false.
    val u = runCatching { Uri.parse(urlStr.orEmpty()) }.getOrNull() ?: return false
    if (!u.scheme.equals("https", ignoreCase = true)) return false
    // The host is lowercased so the suffix tests are case-insensitive; a missing host becomes
    // empty and matches no branch.
    val host = u.host?.lowercase().orEmpty()
    return when (source) {
        // Either the exact domain or a subdomain passes; the suffix includes the leading dot, so a
        // host that only ends in the same letters without the dot is rejected.
        WebSyncSource.HIPASS -> host == "hipass.co.kr" || host.endsWith(".hipass.co.kr")
        // For NAVER_PAY the subdomain test uses the wider parent domain, so any of its subdomains
        // passes, not only those under the pay host.
        WebSyncSource.NAVER_PAY -> host == "pay.naver.com" || host.endsWith(".naver.com")
        WebSyncSource.EV_OR_KR -> host == "ev.or.kr" || host.endsWith(".ev.or.kr")
        else -> false
    }
}

/**
 * Picks the array collected for the source and hands it, serialized, to
 * headlessWebSyncWebViewFinishWithRaw; sources with nothing collected get an empty JSON array.
 */
private fun headlessWebSyncWebViewCollected(
    handled: Ref.BooleanRef,
    source: WebSyncSource,
    hipassCollected: JSONArray,
    naverCollected: JSONArray,
    mainHandler: Handler,
    ctx: Context,
    onSuccessRaw: (String) -> Unit
) {
    // Returns at once when handled.element is already true, so later calls do nothing once the
    // flag is set.
    if (handled.element) return
    // Example: HIPASS with two collected items passes the two-item array text, HIPASS with none
    // falls to the else branch and passes "[]", and EV_OR_KR always gets "[]".
    when {
        source == WebSyncSource.HIPASS && hipassCollected.length() > 0 ->
            headlessWebSyncWebViewFinishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, hipassCollected.toString())
        source == WebSyncSource.NAVER_PAY && naverCollected.length() > 0 ->
            headlessWebSyncWebViewFinishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, naverCollected.toString())
        else ->
            headlessWebSyncWebViewFinishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, "[]")
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// 웹 로그인 모달 (In-App WebView)
// ──────────────────────────────────────────────────────────────────────────────

@Composable
private fun LoginCookieModal(
    source: WebSyncSource,
    onCookieSaved: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds the WebView built in the AndroidView factory (set through also) so onDispose can reach
    // it.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so the effect is set up once and its onDispose runs only when the dialog
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef?.stopLoading()
            webViewRef?.destroy()
            // Clearing the reference means a later dispose finds null and skips the calls.
            webViewRef = null
        }
    }

    // usePlatformDefaultWidth = false lets the Surface size itself instead of the platform dialog
    // width; back press and the close button both call onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.padding(16.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 8.dp
        ) {
            Column {
                // ── 상단 타이틀 바 ────────────────────────────────────────
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title column the remaining row width, keeping the close
                    // button at the end.
                    Column(modifier = Modifier.weight(1f)) {
                        // Unlisted sources fall back to a generic login title.
                        val title = when (source) {
                            WebSyncSource.HIPASS  -> "하이패스 로그인"
                            WebSyncSource.NAVER_PAY -> "네이버페이 로그인"
                            WebSyncSource.EV_OR_KR  -> "EV 충전소 (ev.or.kr) 로그인"
                            else -> "로그인"
                        }
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "아래 창에서 직접 로그인해 주세요. 성공 후 자동으로 연동됩니다.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "닫기")
                    }
                }

                HorizontalDivider()

                // ── WebView ───────────────────────────────────────────────
                AndroidView(
                    factory = { ctx ->
                        val mainHandler = Handler(Looper.getMainLooper())
                        val hipassCollected = JSONArray()
                        val naverCollected = JSONArray()
                        var hitFallbackScheduled = false
                        val hitUrls = mutableListOf<String>()
                        val currentPageUrl = AtomicReference<String?>(null)
                        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                        WebView(ctx).apply {
                            // JavaScript must be on for the injected interceptor and the bridge;
                            // DOM storage and database support are enabled for the login pages.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.setSupportZoom(true)
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            // Cookies go into the process-wide CookieManager, so the login session
                            // is kept there.
                            CookieManager.getInstance().setAcceptCookie(true)
                            // Third-party cookies are turned on only where the API level supports
                            // the call.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            }
                            // The WebView takes focus so the soft keyboard can target the page's
                            // input fields.
                            isFocusable = true
                            isFocusableInTouchMode = true
                            requestFocus()
                            // Pushes an empty CursorAnchorInfo to the input method; skipped when
                            // the service lookup returned null.
                            imm?.updateCursorAnchorInfo(this, CursorAnchorInfo.Builder().build())

                            // Registered as "__cb", the name the injected script calls; these
                            // methods run on a WebView background thread, not the main thread.
                            addJavascriptInterface(object {
                                @JavascriptInterface
                                fun report(json: String?) {
                                    // Once a delivery has been decided, or for an empty payload,
                                    // reports are dropped so the array no longer grows.
                                    if (hitFallbackScheduled || json.isNullOrBlank()) return
                                    // The origin check uses the page URL recorded by onPageStarted
                                    // and onPageFinished, not anything carried in the payload.
                                    if (!isAllowedBridgeOrigin(this@apply, source, currentPageUrl.get())) return
                                    // Each payload is parsed as a JSON object and stamped with
                                    // "ts" in epoch milliseconds; a payload that is not an object,
                                    // such as a top-level array, makes JSONObject throw. Other
                                    // sources return without scheduling.
                                    when (source) {
                                        WebSyncSource.HIPASS ->
                                            hipassCollected.put(JSONObject(json).put("ts", System.currentTimeMillis()))
                                        WebSyncSource.NAVER_PAY ->
                                            naverCollected.put(JSONObject(json).put("ts", System.currentTimeMillis()))
                                        else -> return
                                    }
                                    // Every report posts a 450 ms task, and only the first to run
                                    // delivers. Example: reports at 0, 100 and 300 ms are all
                                    // appended, the task at 450 ms delivers all three, and the
                                    // tasks at 550 and 750 ms find the flag set.
                                    mainHandler.postDelayed({
                                        if (!hitFallbackScheduled) {
                                            hitFallbackScheduled = true
                                            when (source) {
                                                // The delivery is posted again, so onCookieSaved
                                                // runs in a later main-thread message than the one
                                                // that set the flag.
                                                WebSyncSource.HIPASS -> mainHandler.post {
                                                    onCookieSaved(hipassCollected.toString())
                                                }
                                                WebSyncSource.NAVER_PAY -> mainHandler.post {
                                                    onCookieSaved(naverCollected.toString())
                                                }
                                                else -> { }
                                            }
                                        }
                                    }, 450)
                                }
                                // Only calls with type "fetch" and a non-null URL are recorded,
                                // and only from an allowed origin.
                                @JavascriptInterface
                                fun hit(type: String?, url: String?) {
                                    if (!isAllowedBridgeOrigin(this@apply, source, currentPageUrl.get())) return
                                    if (type == "fetch" && url != null) hitUrls.add(url)
                                }
                            }, "__cb")

                            webViewClient = object : WebViewClient() {
                                // Recording the URL at load start makes bridge calls during the
                                // new page's load check against that page.
                                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                    currentPageUrl.set(url)
                                    super.onPageStarted(view, url, favicon)
                                }
                                // Stored again at finish, since the finished URL can differ from
                                // the one seen at start.
                                override fun onPageFinished(view: WebView, url: String) {
                                    currentPageUrl.set(url)
                                    // No script is injected after delivery has been decided or on
                                    // a page outside the allowed https origins.
                                    if (hitFallbackScheduled) return
                                    if (!isAllowedBridgeOrigin(view, source, url)) return
                                    // window.__cbInstalled makes repeat onPageFinished calls on
                                    // the same document install once, while a new document starts
                                    // without it and gets the wrappers again. The HIPASS script
                                    // clones fetch responses so the page still reads its own body,
                                    // and for XMLHttpRequest stores the URL in open and reports
                                    // the raw responseText on load; parse and network errors are
                                    // swallowed.
                                    val interceptorJs = when (source) {
                                        WebSyncSource.HIPASS ->
                                            "(()=>{if(window.__cbInstalled)return;window.__cbInstalled=1;" +
                                            "var o=window.fetch;window.fetch=function(u,i){var p=o.apply(this,arguments);" +
                                            "try{var s=(typeof u==='string'?u:u.url);if(s&&s.indexOf('hipass')>-1)" +
                                            "p.then(function(r){r.clone().json().then(function(j){" +
                                            "__cb.report(JSON.stringify(j))}).catch(function(){})}).catch(function(){});}catch(e){}return p;};" +
                                            "var x=XMLHttpRequest.prototype;var oo=x.open,os=x.send;" +
                                            "x.open=function(m,u){this.__u=u;return oo.apply(this,arguments);};" +
                                            "x.send=function(){var x2=this;x2.addEventListener('load',function(){try{" +
                                            "if(x2.__u&&x2.__u.indexOf('hipass')>-1)__cb.report(x2.responseText)}catch(e){}});return os.apply(this,arguments);};})();"
                                        // Only fetch is wrapped here, reporting responses whose
                                        // URL contains any of the three substrings.
                                        WebSyncSource.NAVER_PAY ->
                                            "(()=>{if(window.__cbInstalled)return;window.__cbInstalled=1;" +
                                            "var o=window.fetch;window.fetch=function(u,i){var p=o.apply(this,arguments);" +
                                            "try{var s=(typeof u==='string'?u:u.url);if(s&&(s.indexOf('naver.com')>-1||s.indexOf('settleBank')>-1||s.indexOf('transportation')>-1))" +
                                            "p.then(function(r){r.clone().json().then(function(j){" +
                                            "__cb.report(JSON.stringify(j))}).catch(function(){})}).catch(function(){});}catch(e){}return p;};})();"
                                        else -> "(()=>{if(window.__cbInstalled)return;window.__cbInstalled=1;})();"
                                    }
                                    // No result callback is given, so the script's return value is
                                    // ignored.
                                    view.evaluateJavascript(interceptorJs, null)
                                }
                                override fun onReceivedError(view: WebView, req: WebResourceRequest?, err: WebResourceError?) {
                                    if (hitFallbackScheduled) return
                                    // A null error is ignored.
                                    val err2 = err ?: return
                                    // A null request counts as main frame, because null == false
                                    // is false; subresource errors and non-positive error codes
                                    // are ignored.
                                    if (req?.isForMainFrame == false || err2.errorCode <= 0) return
                                    // After 3000 ms whatever has been collected is delivered,
                                    // which may be an empty array "[]".
                                    mainHandler.postDelayed({
                                        if (!hitFallbackScheduled) {
                                            hitFallbackScheduled = true
                                            when (source) {
                                                WebSyncSource.HIPASS -> mainHandler.post {
                                                    onCookieSaved(hipassCollected.toString())
                                                }
                                                WebSyncSource.NAVER_PAY -> mainHandler.post {
                                                    onCookieSaved(naverCollected.toString())
                                                }
                                                else -> { }
                                            }
                                        }
                                    }, 3000)
                                }
                                // Called on a background thread for every request; it only
                                // observes URLs and never replaces a response.
                                override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                                    if (hitFallbackScheduled) return null
                                    val urlStr = req.url.toString()
                                    // A plain substring test on the whole URL, including the
                                    // query. Example: the start URL for each of the two sources
                                    // already matches its test, so the first load itself sets a
                                    // 1500 ms delivery timer.
                                    val isHit = when (source) {
                                        WebSyncSource.HIPASS ->
                                            urlStr.contains("hipass") || urlStr.contains("cardlist") || urlStr.contains("paymentlist")
                                        WebSyncSource.NAVER_PAY ->
                                            urlStr.contains("naver.com") && (urlStr.contains("settleBank") || urlStr.contains("transportation") || urlStr.contains("cardSet"))
                                        else -> return null
                                    }
                                    if (isHit) {
                                        mainHandler.postDelayed({
                                            if (!hitFallbackScheduled) {
                                                hitFallbackScheduled = true
                                                when (source) {
                                                    WebSyncSource.HIPASS -> mainHandler.post {
                                                        onCookieSaved(hipassCollected.toString())
                                                    }
                                                    WebSyncSource.NAVER_PAY -> mainHandler.post {
                                                        onCookieSaved(naverCollected.toString())
                                                    }
                                                    else -> { }
                                                }
                                            }
                                        }, 1500)
                                    }
                                    // Returning null lets the WebView fetch the resource normally.
                                    return null
                                }
                            }
                            // A default WebChromeClient is set in place of the WebView's own
                            // defaults.
                            webChromeClient = WebChromeClient()
                            // Each source has its own starting page; any other source loads
                            // about:blank.
                            loadUrl(
                                when (source) {
                                    WebSyncSource.HIPASS ->
                                        "https://www.hipass.co.kr/api/cardlist/hibasslist.do"
                                    WebSyncSource.NAVER_PAY ->
                                        "https://m.pay.naver.com/c/pay/settleBank/cardSet"
                                    WebSyncSource.EV_OR_KR ->
                                        "https://www.ev.or.kr/mem/loginForm.do"
                                    else ->
                                        "about:blank"
                                }
                            )
                        }.also { webViewRef = it }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )

                // ── 하단 힌트 ─────────────────────────────────────────────
                if (source == WebSyncSource.NAVER_PAY) {
                    // NAVER_PAY shows a hint that the app returns to navigation after login and
                    // collection then starts.
                    HorizontalDivider()
                    Text(
                        text = "로그인 후 자동으로 네비게이션 화면으로 돌아옵니다. 이어서 자동 수집이 시작됩니다.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF2E7D32),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                } else {
                    // All other sources show a hint about tapping the password field when the
                    // login button stays disabled.
                    HorizontalDivider()
                    Text(
                        text = "비밀번호 입력 시 화면 하단의 긴 비밀번호 입력란을 탭하세요.\n" +
                               "로그인 버튼이 활성화되지 않으면 이것을 먼저 탭하세요.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF2E7D32),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}
