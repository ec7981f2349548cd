/*
 * Blocks a comment's author on the server and, on success, removes that author's comments from the
 * shared list locally instead of fetching it again.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject

private class BlockCommentUser(
    val onCommentCountChanged: (Int) -> Unit,
    val context: Context,
    val base: String,
    val target: ChargerCommentItem,
    val container: AppContainer,
    val comments: MutableState<List<ChargerCommentItem>>,
) {
    /**
     * The Boolean from postJson picks the branch, and on failure the list and count stay as they
     * were.
     */
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) {
            val url = "$base/api/v1/ev-chargers/users/block"
            val json = JSONObject().put("targetUsername", target.username)
            postJson(url, json, container.authRepository.currentToken)
        }
        if (ok) {
            // Hide every comment written by the blocked user
            comments.value = comments.value.filter { it.username != target.username }
            onCommentCountChanged(comments.value.size)
            Toast.makeText(context, "사용자를 차단했습니다.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "차단 처리에 실패했습니다.", Toast.LENGTH_SHORT).show()
        }
    }
}
