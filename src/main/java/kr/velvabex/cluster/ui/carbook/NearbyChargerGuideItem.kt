package kr.velvabex.cluster.ui.carbook

import kr.velvabex.cluster.core.settings.ChargerType

/**
 * UI 가 바로 렌더할 수 있는 주변 충전소 카드 모델.
 */
data class NearbyChargerGuideItem(
    val id: String,

    /** 이 카드가 묶고 있는 id 목록. 기본은 id 1개. */
    val groupedIds: List<String> = listOf(id),

    /** 카드 제목. */
    val name: String,

    /** 운영사명. */
    val operatorName: String,

    /** 운영사 목록. 기본은 operatorName 이 비어 있지 않으면 그것 하나, 비어 있으면 빈 목록. */
    val operators: List<String> = if (operatorName.isNotBlank()) listOf(operatorName) else emptyList(),

    /** 운영사별 스펙 표시. 기본은 빈 목록. */
    val operatorSpecs: List<String> = emptyList(),

    /** 충전기 타입. */
    val type: ChargerType,

    /** 지역 1단계. */
    val region: String,

    /** 지역 2단계. */
    val subRegion: String,

    /** 전체 주소. */
    val address: String,

    /** 위도. */
    val lat: Double,

    /** 경도. */
    val lon: Double,

    /** 현재 위치 대비 거리(km). */
    val distanceKm: Double,

    /** 충전기 스펙 문자열. */
    val stallSpec: String,

    val isFastV3V4: Boolean,

    /** 층수/위치 라벨. */
    val floorOrLocation: String,

    /** 주차 요약. */
    val parkingSummary: String,

    /** 주차 원본 텍스트. */
    val parkingRaw: String,

    /** 무료 주차 시간(분). */
    val freeGraceMin: Int,

    /** 공영 주차장 여부. */
    val isPublicParking: Boolean,

    /** 분당 요금(원). */
    val feePerMinKrw: Int,

    /** 요금 텍스트. */
    val unitPriceText: String,

    /** 안내 문구. */
    val note: String,

    /** 목적지 충전 안내 문구. */
    val destChargerNote: String,

    /** 네이버 지도 링크. */
    val naverPlaceUrl: String,

    /** 카카오맵 링크. */
    val kakaoPlaceUrl: String,

    /** 회원 요금이 적용되는 충전소 여부. */
    val membership: Boolean = false,
)
