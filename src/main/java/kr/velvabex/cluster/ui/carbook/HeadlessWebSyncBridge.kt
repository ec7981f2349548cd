/*
 * Takes callbacks from page JavaScript and posts each one to the main thread through mainHandler.
 * Calls are dropped when the current page fails the origin check. A single-page result finishes at
 * once. Hipass and Naver Pay results are deduplicated into shared JSON arrays and also drive
 * paging. Hipass moves through pages within a month window and then through the month windows,
 * while Naver Pay loads numbered history pages. Counters and flags are Ref holders passed in by
 * reference, so runHipassCurrentStep and any other holder see every change made here.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlin.Pair
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class HeadlessWebSyncBridge(
  private val mainHandler: Handler,
  private val webView: WebView,
  private val source: WebSyncSource,
  private val handled: Ref.BooleanRef,
  private val ctx: Context,
  private val onSuccessRaw: (String) -> Unit,
  private val hipassSeenKeys: MutableSet<String>,
  private val hipassCollected: JSONArray,
  private val hipassPageInMonth: Ref.IntRef,
  private val hipassExtracting: Ref.BooleanRef,
  private val hipassActionToken: Ref.IntRef,
  private val hipassWinIdx: Ref.IntRef,
  private val hipassSearchTriggered: Ref.BooleanRef,
  private val hipassMonthWindows: List<Pair<String, String>>,
  private val hipassTabPass: Ref.IntRef,
  private val naverSeenKeys: MutableSet<String>,
  private val naverCollected: JSONArray,
  private val naverPage: Ref.IntRef,
  private val onAuthExpired: () -> Unit,
) {
  /**
   * JavascriptInterface methods run on a binder thread, so the work is posted to the main thread,
   * where webView.url can be read.
   */
  @JavascriptInterface
  fun onResult(json: String) {
    mainHandler.post {
      if (!isAllowedBridgeOrigin(webView, source, webView.url)) return@post
      finishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, json)
    }
  }

  @JavascriptInterface
  fun onAuthExpired() {
    mainHandler.post {
      if (!isAllowedBridgeOrigin(webView, source, webView.url)) return@post
      abortExpiredSession(mainHandler, handled, ctx, source, onAuthExpired)
    }
  }

  @JavascriptInterface
  fun onHipassStepResult(json: String) {
    mainHandler.post {
      // Checked on the main thread because a step result can arrive after the run is already
      // handled.
      if (handled.element) return@post
      if (!isAllowedBridgeOrigin(webView, source, webView.url)) return@post
      val o = runCatching { JSONObject(json) }.getOrNull()
      if (o?.optBoolean("authExpired", false) == true) {
        abortExpiredSession(mainHandler, handled, ctx, source, onAuthExpired)
        return@post
      }
      val arr = o?.optJSONArray("items")
      if (arr != null) {
        for (i in 0 until arr.length()) {
          val it = arr.optJSONObject(i) ?: continue
          // The dedup key joins date, amount and place, for example date D, amount 3200 and place
          // P give D_3200_P. A row repeated on an overlapping page is skipped, and rows missing
          // all three fields share the key _0_ and collapse into one.
          val k = "${it.optString("date")}_${it.optLong("amount")}_${it.optString("place")}"
          if (hipassSeenKeys.add(k)) {
            hipassCollected.put(it)
          }
        }
      }
      val clickedNext = o?.optBoolean("clickedNextPage", false) ?: false
      // A next page is followed only while hipassPageInMonth is below 8. Once it reaches 8, the
      // code moves to the next window even if the page clicked next.
      if (clickedNext && hipassPageInMonth.element < 8) {
        hipassPageInMonth.element++
        hipassExtracting.element = false
        // Bumping the token makes older delayed callbacks stale. The 2-second callback extracts
        // only if its captured token is still current and no extraction has started.
        hipassActionToken.element++
        val tok = hipassActionToken.element
        mainHandler.postDelayed({
          if (!handled.element && tok == hipassActionToken.element && !hipassExtracting.element) {
            hipassExtracting.element = true
            webView.evaluateJavascript(buildHipassExtractAndNextPageJs(hipassPageInMonth.element), null)
          }
        }, 2000L)
      } else {
        // Moves to the next month window and clears the per-window search and extraction flags, so
        // the step function searches again.
        hipassWinIdx.element++
        hipassSearchTriggered.element = false
        hipassExtracting.element = false
        hipassActionToken.element++
        if (hipassWinIdx.element >= hipassMonthWindows.size) {
          // If the first pass over all windows collected nothing, every window is retried once
          // with hipassTabPass set to 1. Results from the second pass finish here, even if the
          // array is empty.
          if (hipassCollected.length() == 0 && hipassTabPass.element == 0) {
            hipassTabPass.element = 1
            hipassWinIdx.element = 0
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
              webView,
            )
          } else {
            finishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, hipassCollected.toString())
          }
        } else {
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
            webView,
          )
        }
      }
    }
  }

  @JavascriptInterface
  fun onNaverPageResult(json: String) {
    mainHandler.post {
      if (handled.element) return@post
      if (!isAllowedBridgeOrigin(webView, source, webView.url)) return@post
      val o = runCatching { JSONObject(json) }.getOrNull()
      val arr = o?.optJSONArray("items")
      if (arr != null) {
        for (i in 0 until arr.length()) {
          val it = arr.optJSONObject(i) ?: continue
          val k = "${it.optString("date")}_${it.optLong("amount")}_${it.optString("title")}"
          if (naverSeenKeys.add(k)) naverCollected.put(it)
        }
      }
      // totalPages is clamped to 1..5, so a reported 12 becomes 5, and a missing or zero value
      // becomes 1.
      val totalPages = (o?.optInt("totalPages", 1) ?: 1).coerceIn(1, 5)
      val hasNext = o?.optBoolean("hasNext", false) ?: false
      // Paging continues while naverPage is below totalPages, or while hasNext is set and naverPage
      // is below 5. With totalPages 3 and naverPage 1, pages 2 and 3 are loaded, and then the
      // collected array is finished.
      if (naverPage.element < 5 && (hasNext || naverPage.element < totalPages)) {
        naverPage.element++
        webView.loadUrl("https://pay.naver.com/pc/history?page=${naverPage.element}&serviceChannel=MERCHANT")
      } else {
        finishWithRaw(mainHandler, handled, ctx, source, onSuccessRaw, naverCollected.toString())
      }
    }
  }

}
