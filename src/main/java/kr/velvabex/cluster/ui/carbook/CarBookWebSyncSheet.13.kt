/*
 * Builds the full-screen body of a login modal in which the user signs in to a WebSyncSource's
 * login page inside an embedded WebView. The layout has three parts: a header, the WebView filling
 * the remaining height, and a footer. The WebView is created once in the AndroidView factory. The
 * factory sets it up for cookies and scripts, gives it a WebViewClient holding the source and four
 * shared Ref.BooleanRef flags, and starts loading the login URL. It then stores the WebView in
 * webViewRef. The header's reload button and the footer's save button reach the live WebView only
 * through that ref.
 */
package kr.velvabex.cluster.ui.carbook

import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.jvm.internal.Ref
import kr.velvabex.cluster.carbook.WebSyncSessionKeeper
import kr.velvabex.cluster.ui.theme.ClusterColors
import kr.velvabex.cluster.ui.theme.TeslaOem

// Body of the login cookie modal: the header row with the close and reload buttons,
// the embedded login page, and the footer buttons.
@Composable
private fun loginCookieModalContent(
    source: WebSyncSource,
    onDismiss: () -> Unit,
    webViewRef: MutableState<WebView?>,
    onCookieSaved: (WebSyncSource) -> Unit,
) {
    // 풀스크린 — status/nav bar safe-area 명시 핸들링.
    Column(Modifier.fillMaxSize().background(TeslaOem.canvasBg).statusBarsPadding().navigationBarsPadding()) {
        // 상단 액션바 — 닫기, WebView 새로고침.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This close icon and the footer's cancel button both call the same onDismiss, so
                // both end the modal the same way.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, "닫기", tint = TeslaOem.iconEnabled, modifier = Modifier.size(20.dp))
                }
                Column {
                    // The title is built from source.label, so each source shows its own name.
                    Text(
                        "${source.label} 로그인 · 쿠키 저장",
                        color = TeslaOem.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "로그인 완료 후 하단 [쿠키 저장 완료] 버튼을 눌러주세요.",
                        color = TeslaOem.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
            // The safe call makes reload do nothing while webViewRef is still null, which is
            // before the factory below has assigned it.
            IconButton(onClick = { webViewRef.value?.reload() }) {
                Icon(Icons.Default.Refresh, "새로고침", tint = TeslaOem.iconEnabled, modifier = Modifier.size(20.dp))
            }
        }

        // AndroidView runs its factory only when the view is first created, not on recomposition.
        // So session preparation, settings and the first page load happen once per modal.
        // prepareCleanLoginSession runs before the WebView is constructed, keyed by source.name.
        AndroidView(
            factory = { ctx ->
                WebSyncSessionKeeper.prepareCleanLoginSession(ctx, source.name)
                WebView(ctx).apply {
                    // CookieManager is a process-wide singleton, so setAcceptCookie applies to
                    // every WebView in the app, not just this one.
                    val mgr = CookieManager.getInstance()
                    mgr.setAcceptCookie(true)
                    // Third-party cookie acceptance is a per-WebView setting, which is why this
                    // WebView is passed in.
                    mgr.setAcceptThirdPartyCookies(this, true)

                    settings.apply {
                        // JavaScript, DOM storage, the database API and script-opened windows are
                        // all switched on for the login page.
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        setJavaScriptCanOpenWindowsAutomatically(true)
                        // MIXED_CONTENT_NEVER_ALLOW blocks HTTP subresources on HTTPS pages.
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        cacheMode = WebSettings.LOAD_DEFAULT
                        useWideViewPort = true
                        loadWithOverviewMode = true
                        // The user agent comes from the same keeper and the same source.name key
                        // used for session preparation above.
                        userAgentString = WebSyncSessionKeeper.userAgentFor(source.name)
                    }

                    webChromeClient = LoginCookieModalWebChromeClient()

                    // Per-page flags shared with the WebViewClient.
                    val disableEatWn = Ref.BooleanRef()
                    // Each Ref.BooleanRef is a mutable box that starts false. The client below
                    // holds these same objects, so any change it makes persists for as long as
                    // this WebView lives.
                    val toastShownR013c = Ref.BooleanRef()
                    val toastShownSsr013i = Ref.BooleanRef()
                    val toastShownMai = Ref.BooleanRef()

                    // The client receives the WebView itself, the source, the four flags and the
                    // Android context.
                    webViewClient = LoginCookieModalWebViewClient(
                        this,
                        source,
                        disableEatWn,
                        toastShownR013c,
                        toastShownSsr013i,
                        toastShownMai,
                        ctx,
                    )

                    // Loading starts before the ref is published. Both steps finish within the
                    // same factory call, before either button can reach the WebView.
                    loadUrl(source.loginUrl)
                    webViewRef.value = this
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )

        // [취소] + [쿠키 저장 완료]
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(TeslaOem.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 0.8 and 1.6 split the row's free width 1:2. For example, a 308dp row
            // minus the 8dp gap gives 300dp, about 100dp for cancel and 200dp for save.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.weight(0.8f),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text("취소", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Saving is delegated to onCookieSaveClicked. It receives the source, the caller's
            // onCookieSaved callback and webViewRef, so it can reach the live WebView through the
            // ref.
            Button(
                onClick = { onCookieSaveClicked(source, onCookieSaved, webViewRef) },
                modifier = Modifier.weight(1.6f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ClusterColors.emerald),
            ) {
                // maxLines = 1 with an ellipsis keeps the footer a single line high when the
                // button is narrow.
                Text("쿠키 저장 완료", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
