/*
 * Sets a shared Compose flag to true when a WebView page finishes loading, so the UI can react.
 */
package kr.velvabex.cluster.ui.admin

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

class PageLoadedWebViewClient(
    private val pageLoaded: MutableState<Boolean>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Nothing here resets it to false, so later page loads leave it true.
        pageLoaded.value = true
    }
}
