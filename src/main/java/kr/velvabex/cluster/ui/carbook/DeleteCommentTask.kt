/*
 * Deletes one of the user's charger comments and, on success, reloads the station's comments
 * through fetchComments, using the same shared state holders as the submit task. A failed delete
 * leaves the list unchanged and shows nothing.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer

private class DeleteCommentTask(
    private val base: String,
    private val comment: ChargerCommentItem,
    private val myUsername: String,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val settings: State<AppSettings>,
    private val onCommentCountChanged: (Int) -> Unit,
    private val loadingComments: MutableState<Boolean>,
    private val station: NearbyChargerGuideItem,
    private val comments: MutableState<List<ChargerCommentItem>>
) {
    suspend operator fun invoke() {
            val ok = withContext(Dispatchers.IO) {
                // The username goes into the query string, so it is URL-encoded as UTF-8. A name
                // with spaces or an ampersand would otherwise corrupt the query.
                val u = "$base/api/v1/ev-chargers/comments/${comment.id}?username=${URLEncoder.encode(myUsername, "UTF-8")}"
                deleteJson(u, container.authRepository.currentToken)
            }
            if (ok) {
                fetchComments(scope, settings, onCommentCountChanged, loadingComments, station, container, comments)
            }
    }
}
