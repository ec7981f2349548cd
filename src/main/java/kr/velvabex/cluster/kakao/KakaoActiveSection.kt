package kr.velvabex.cluster.kakao

/**
 * 카카오내비 ACTIVE_SECTION(구간 단속) 정보: 제한속도, 평균속도, 남은 거리/전체 거리, 남은 시간.
 */
data class KakaoActiveSection(
   val limitKmh: Int,
   val avgSpeedKmh: Int?,
   val remainDistM: Int,
   val totalDistM: Int?,
   val remainTimeSec: Int?,
)
