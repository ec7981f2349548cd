/*
 * Maps integer codes to a dimension unit, metre or pixel, and falls back to UNKNOWN for any other
 * code; fromByte divides a byte by 10 before doing the same lookup.
 */
package com.brisavik.knsdk.map.knmapstyler.style.styleattr

/**
 * @brief 디멘전 타입이다. 미터 기준 또는 픽셀 기준을 의미한다.
 */
enum class KNDimensionType(val id: Int) {
    /**
     * @brief 알 수 없는 경우
     */
    UNKNOWN(-1),

    /**
     * @brief 미터 기준
     */
    METER(0),

    /**
     * @brief 픽셀 기준
     */
    PIXEL(1);

    companion object {
        /**
         * @brief 디멘전 타입 ID를 이용해 클래스를 가져오기 위한 함수이다.
         * @param id 원하는 디멘전 타입의 ID
         * @return ID로 찾은 KNDimensionType
         */
        fun fromId(id: Int): KNDimensionType {
            return when (id) {
                METER.id -> return METER
                PIXEL.id -> return PIXEL
                else -> UNKNOWN
            }
        }

        /**
         * @brief 바이트 값을 10으로 나눈 ID를 이용해 클래스를 가져오기 위한 함수이다.
         * @param byte 디멘전 타입 ID에 10을 곱한 값
         * @return ID로 찾은 KNDimensionType
         */
        fun fromByte(byte: Byte): KNDimensionType {
            // Integer division drops the remainder, so bytes 0 to 9 give id 0 and METER, while
            // bytes 10 to 19 give id 1 and PIXEL.
            return fromId((byte / 10))
        }
    }
}
