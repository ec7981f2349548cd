package kr.velvabex.cluster.ble

/**
 * peer 페어링 요청 시 UI dialog 표시용 데이터.
 *
 * @param peerId peer 식별자
 * @param peerName peer 이름
 * @param isMainPhoneSide 메인 폰 시점의 dialog 인지 여부
 * @param localApproved 이쪽 사용자의 승인 여부
 * @param remoteApproved 상대 측의 승인 여부
 */
data class PendingPeerPairing(
    val peerId: String,
    val peerName: String,
    val isMainPhoneSide: Boolean,
    val localApproved: Boolean,
    val remoteApproved: Boolean,
)
