/*
 * Forwards a server 426 response to the container's OTA manager as a suspend task.
 */
package kr.velvabex.cluster.di

/** 서버 426 응답 시 OTA 매니저 트리거를 실행하는 작업. */
internal class Trigger426Task(
    private val container: AppContainer,
) {
    /**
     * 서버 HTTP 426 응답을 감지했을 때 OtaUpdateManager.triggerFromServer426 를 호출한다.
     *
     * @return [Unit] 반환값 없음 (suspend fun sink).
     */
    suspend fun run() {
        container.otaManager.triggerFromServer426()
    }
}
