/*
 * Reports a comment with a reason and returns whether the post succeeded. Unlike the other tasks
 * it does not switch dispatcher, so postJson runs in the caller's coroutine context.
 */
package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.di.AppContainer

import org.json.JSONObject

private class ReportCommentTask(
    private val base: String,
    private val target: ChargerCommentItem,
    private val reason: String,
    private val container: AppContainer
) {
    suspend operator fun invoke(): Boolean {
            return postJson(
                "$base/api/v1/ev-chargers/comments/${target.id}/report",
                JSONObject().put("reason", reason),
                container.authRepository.currentToken
            )
    }
}
