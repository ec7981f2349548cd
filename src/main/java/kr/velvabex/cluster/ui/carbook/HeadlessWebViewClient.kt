/*
 * Runs on every finished page load of the headless sync. A URL that looks like a login page aborts
 * the run as an expired session. Any other page waits 1.6 seconds and then starts the extraction
 * step for the configured source. Hipass and EV steps go through shared step functions that work
 * on Ref state, and Naver Pay evaluates its extraction script in the page.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale
import kotlin.Pair
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class HeadlessWebViewClient(
  private val handled: Ref.BooleanRef,
  private val mainHandler: Handler,
  private val source: WebSyncSource,
  private val hipassActionToken: Ref.IntRef,
  private val matchKeywords: List<String>,
  private val hipassWinIdx: Ref.IntRef,
  private val hipassMonthWindows: List<Pair<String, String>>,
  private val hipassCollected: JSONArray,
  private val hipassSearchTriggered: Ref.BooleanRef,
  private val hipassExtracting: Ref.BooleanRef,
  private val hipassPageInMonth: Ref.IntRef,
  private val hipassTabPass: Ref.IntRef,
  private val evSearchTriggered: Ref.BooleanRef,
  private val evDateRange: Pair<String, String>,
  private val ctx: Context,
  private val onAuthExpired: () -> Unit,
  private val onSuccessRaw: (String) -> Unit,
) : WebViewClient() {

  override fun onPageFinished(view: WebView?, url: String?) {
    super.onPageFinished(view, url)
    if (handled.element || view == null) return
    // Lowercased with Locale.ROOT so the login markers match whatever the URL casing or device
    // locale.
    val u = (url ?: "").lowercase(Locale.ROOT)
    val onLoginPage =
      u.contains("nidlogin") ||
        u.contains("/login") ||
        u.contains("/oidc/auth") ||
        u.contains("lginpg.do") ||
        u.contains("anyidlogin")
    // Checked before any extraction, so a redirect to a sign-in page ends the run rather than
    // scraping the login form.
    if (onLoginPage) {
      abortExpiredSession(mainHandler, handled, ctx, source, onAuthExpired)
      return
    }

    // 짧은 고정 대기 후 추출을 시도한다.
    view.postDelayed({
      // Rechecked after the delay because the run may have ended while waiting.
      if (handled.element) return@postDelayed
      when (source) {
        WebSyncSource.HIPASS -> {
          // Incrementing the token turns any Hipass delayed callback scheduled before this page
          // load into a no-op, since those callbacks compare against it.
          hipassActionToken.element++
          runHipassCurrentStep(
            handled,
            hipassWinIdx,
            hipassMonthWindows,
            hipassCollected,
            hipassSearchTriggered,
            hipassExtracting,
            hipassPageInMonth,
            hipassActionToken,
            hipassTabPass,
            mainHandler,
            ctx,
            source,
            onSuccessRaw,
            view,
          )
        }
        WebSyncSource.NAVER_PAY -> {
          view.evaluateJavascript(buildNaverPayPcPageExtractJs(matchKeywords), null)
        }
        WebSyncSource.EV_OR_KR -> {
          runEvOrKrCurrentStep(handled, evSearchTriggered, evDateRange, view)
        }
        // For TESLAMATE, nothing is run when a page finishes loading.
        WebSyncSource.TESLAMATE -> Unit
      }
    }, 1600)
  }

}
