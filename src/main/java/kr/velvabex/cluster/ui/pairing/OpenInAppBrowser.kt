/*
 * Opens the URL in whichever app handles ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK lets any Context
 * start it.
 */
package kr.velvabex.cluster.ui.pairing

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 로그인 페이지를 브라우저로 연다. */
internal fun openInAppBrowser(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
