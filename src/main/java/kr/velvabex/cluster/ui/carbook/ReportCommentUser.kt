/*
 * Reports a comment's author to the server and reloads the station's comments when the report is
 * accepted. The POST runs on the IO dispatcher, and the toast and the reload run after it returns,
 * on the caller's dispatcher. Most fields are only passed through to fetchComments.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject

private class ReportCommentUser(
    val context: Context,
    val base: String,
    val target: ChargerCommentItem,
    val reason: String,
    val container: AppContainer,
    val scope: CoroutineScope,
    val settings: State<AppSettings>,
    val onCommentCountChanged: (Int) -> Unit,
    val loadingComments: MutableState<Boolean>,
    val station: NearbyChargerGuideItem,
    val comments: MutableState<List<ChargerCommentItem>>,
) {
    /**
     * The reload happens only on success, so a failed report leaves the visible comments
     * untouched.
     */
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) {
            val url = "$base/api/v1/ev-chargers/users/report"
            // Only the author's username and the reason are sent, not the comment id.
            val json = JSONObject()
                .put("targetUsername", target.username)
                .put("reason", reason)
            postJson(url, json, container.authRepository.currentToken)
        }
        Toast.makeText(context, if (ok) "신고가 접수되었습니다." else "신고 처리에 실패했습니다.", Toast.LENGTH_SHORT).show()
        // A successful report reloads the comment list
        if (ok) fetchComments(scope, settings, onCommentCountChanged, loadingComments, station, container, comments)
    }
}
