/*
 * Sends one crash report JSON object to the server and returns the raw response.
 */
package kr.velvabex.cluster.di

import org.json.JSONObject

// 크래시 리포트 JSON 을 서버에 POST 하고 응답 본문을 반환
internal class CrashReportPoster(
    private val container: AppContainer,
    private val body: JSONObject,
) {
    /**
     * The JSON is turned into a string only when post is called.
     */
    suspend fun post(): String = container.httpClient.postRaw("/api/v1/app/crash-reports", body.toString())
}
