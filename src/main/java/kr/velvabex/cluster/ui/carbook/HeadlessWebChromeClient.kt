/*
 * Keeps JavaScript dialogs from blocking the headless WebView by confirming every alert and
 * confirm box at once. An alert whose text mentions login, a session ending or permission is
 * treated as an expired session.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.os.Handler
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import kotlin.jvm.internal.Ref

internal class HeadlessWebChromeClient(
  private val mainHandler: Handler,
  private val handled: Ref.BooleanRef,
  private val ctx: Context,
  private val source: WebSyncSource,
  private val onAuthExpired: () -> Unit,
) : WebChromeClient() {

  override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
    val m = message ?: ""
    // The dialog is confirmed before the text check, so it closes even when the session is
    // aborted.
    result?.confirm()
    if (m.contains("로그인") || m.contains("세션이 종료") || m.contains("권한")) {
      abortExpiredSession(mainHandler, handled, ctx, source, onAuthExpired)
    }
    return true
  }

  override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
    result?.confirm()
    return true
  }
}
