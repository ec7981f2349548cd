package kr.velvabex.cluster.engine

/**
 * 턴바이턴 스텝 모델.
 *
 * @param index 스텝 인덱스.
 * @param maneuver 기동 코드.
 * @param instruction 사람이 읽을 안내 문장.
 * @param roadName 도로명.
 * @param lat 구간 시작점 위도.
 * @param lon 구간 시작점 경도.
 * @param stepDistanceM 이 구간 길이.
 * @param lanes 레인 정보 문자열(없으면 "").
 */
data class TbtStep(
    val index: Int,
    val maneuver: String,
    val instruction: String,
    val roadName: String,
    val lat: Double,
    val lon: Double,
    val stepDistanceM: Int,
    val lanes: String = "",
)
