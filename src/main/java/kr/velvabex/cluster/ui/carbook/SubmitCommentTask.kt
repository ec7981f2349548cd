/*
 * Posts a new charger comment for one station and then reloads that station's comment list. The
 * body carries the station id, the user's names, the currently selected tag and the text, and is
 * sent with the current auth token. Success clears the draft and calls fetchComments, while
 * failure shows a short toast.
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

private class SubmitCommentTask(
    private val context: Context,
    private val submitting: MutableState<Boolean>,
    private val base: String,
    private val container: AppContainer,
    private val station: NearbyChargerGuideItem,
    private val myUsername: String,
    private val myDisplayName: String,
    private val text: String,
    private val selectedTag: MutableState<String>,
    private val draftText: MutableState<String>,
    private val scope: CoroutineScope,
    private val settings: State<AppSettings>,
    private val onCommentCountChanged: (Int) -> Unit,
    private val loadingComments: MutableState<Boolean>,
    private val comments: MutableState<List<ChargerCommentItem>>
) {
    suspend operator fun invoke() {
            // The submitting flag is raised before the network call and lowered after it in both
            // outcomes, so the UI can reflect a post that is in flight.
            submitting.value = true
            // The post runs on the IO dispatcher, and ok is postJson's Boolean result.
            val ok = withContext(Dispatchers.IO) {
                val u = "$base/api/v1/ev-chargers/comments"
                postJson(u, JSONObject().apply {
                    put("stationId", station.id)
                    put("username", myUsername)
                    put("displayName", myDisplayName)
                    put("tag", selectedTag.value)
                    put("text", text)
                }, container.authRepository.currentToken)
            }
            submitting.value = false
            if (ok) {
                draftText.value = ""
                fetchComments(scope, settings, onCommentCountChanged, loadingComments, station, container, comments)
            } else {
                Toast.makeText(context, "제보 등록에 실패했습니다. 네트워크를 확인해 주세요.", Toast.LENGTH_SHORT).show()
            }
    }
}
