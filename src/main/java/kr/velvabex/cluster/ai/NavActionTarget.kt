package kr.velvabex.cluster.ai

/** 경로 안내 대상 목적지 정보 */
data class NavActionTarget(
    val name: String,
    val lat: Double,
    val lon: Double,
    val subtitle: String = "",
    /** Naver Place 웹 URL */
    val naverPlaceUrl: String = "",
    /** Kakao Place 웹 URL */
    val kakaoPlaceUrl: String = "",
)
