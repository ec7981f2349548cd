/*
 * Says which display layer a style element belongs to. It also turns stored integer ids back into
 * layer values and decides whether a layer shows under a given KNDisplayType.
 */
package com.brisavik.knsdk.map.knmapstyler.style.styleattr

import com.brisavik.knsdk.KNDisplayType

/**
 * @brief 지도 스타일의 DisplayLayer 종류이다.
 */
enum class KNDisplayLayerType(val id: Int) {
    /**
     * @brief 알 수 없는 경우
     */
    UNKNOWN(-1),

    /**
     * @brief 공통 레이어
     */
    COMMON(0),

    /**
     * @brief SEARCH 레이어
     * @details KNDisplayType_SEARCH 사용시 보여지는 레이어
     */
    SEARCH(1),

    /**
     * @brief DRIVE 레이어
     * @details KNDisplayType_DRIVE 사용시 보여지는 레이어
     */
    DRIVE(2),

    /**
     * @brief DELIVERY 레이어
     */
    DELIVERY(3);

    /**
     * COMMON matches every display type, and SEARCH and DRIVE match only their own display type.
     * DELIVERY and UNKNOWN never match, so this returns false for them under any display type.
     */
    fun isMatchedWith(displayType: KNDisplayType): Boolean {
        return when (this) {
            COMMON -> true
            SEARCH -> displayType == KNDisplayType.KNDisplayType_SEARCH
            DRIVE -> displayType == KNDisplayType.KNDisplayType_DRIVE
            else -> false
        }
    }

    companion object {
        /**
         * @brief 레이어 ID를 이용해 클래스를 가져오기 위한 함수이다.
         * @param id 원하는 레이어의 ID
         * @return 레이어 ID로 찾은 KNDisplayLayerType
         */
        fun fromId(id: Int): KNDisplayLayerType = when (id) {
            COMMON.id -> COMMON
            SEARCH.id -> SEARCH
            DRIVE.id -> DRIVE
            DELIVERY.id -> DELIVERY
            else -> UNKNOWN
        }
    }
}
