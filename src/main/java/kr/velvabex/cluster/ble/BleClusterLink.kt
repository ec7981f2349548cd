/*
 * Defines the contract the rest of the app uses to run one BLE link to the cluster peripheral.
 * Callers check `hasPermissions`, then `start` and later `stop` the link. Status, device name,
 * firmware version and OTA support are exposed as StateFlows that stay null until known. `events`
 * is a SharedFlow of string messages.
 */
package kr.velvabex.cluster.ble

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import kr.velvabex.cluster.core.model.BleLinkState

/**
 * VelvaBex Cluster GATT 서버에 붙는 Central 측 링크 클라이언트 추상화.
 * 상위 레이어가 쓰는 계약(상태·연결 장치명·전송·시작·중단·권한 확인)만 노출한다.
 */
interface BleClusterLink {
    /** 대시보드 배지에 표시되는 현재 링크 상태 */
    val state: StateFlow<BleLinkState>

    /** 현재 연결된 링크 장치명. 연결 안 됐거나 단말명을 아직 못 받았으면 `null`. */
    val connectedDeviceName: StateFlow<String?>

    val events: SharedFlow<String>

    /** 이번 세션에서 핸드셰이크된 펌웨어 버전명. 미상이면 `null`. */
    val firmwareVersionName: StateFlow<String?>

    /** 이번 세션에서 핸드셰이크된 펌웨어 버전 코드. 미상이면 `null`. */
    val firmwareVersionCode: StateFlow<Int?>

    val maxPayload: Int

    /** 현재 OTA 업데이트 진행 중 여부 */
    var isOtaInProgress: Boolean

    /**
     * 핸드셰이크에서 확인된 OTA 지원 여부.
     * `null`이면 아직 펌웨어 응답을 받지 못해 미상.
     */
    val supportsOta: StateFlow<Boolean?>

    /**
     * `start` and `stop` form a pair, and the outcome is reported through `state` rather than a
     * return value.
     */
    fun start()
    fun stop()

    /** 필수 런타임 권한이 허용됐는지 */
    fun hasPermissions(): Boolean

    /** 전송 페이로드 1건을 보낸다. 실패하면 `false`. */
    fun send(payload: ByteArray): Boolean

    /**
     * 연결 인터벌을 고우선순위로 올리거나(true) 기본으로 되돌린다(false).
     * 성공 여부를 돌려준다.
     */
    fun requestHighPriority(high: Boolean): Boolean

    /**
     * 펌웨어 OTA 바이트 스트림 전용 전송.
     *
     * @param payload 보낼 펌웨어 바이트 한 단위.
     * @param withResponse true면 응답 받는(write-with-response) 쓰기를 쓴다.
     * @return 전송 성공 여부.
     */
    fun sendOta(payload: ByteArray, withResponse: Boolean = false): Boolean
}
