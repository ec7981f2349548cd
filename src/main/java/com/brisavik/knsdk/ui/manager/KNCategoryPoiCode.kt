/*
 * Assigns each category POI constant a fixed integer code and turns a raw code back into its
 * constant, with the Tag constant as the fallback for any value that matches nothing.
 */
package com.brisavik.knsdk.ui.manager

enum class KNCategoryPoiCode(val value : Int) {

    KNCategoryPoiCode_Tag(-1),

    /**
     * 해당없음
     */
    KNCategoryPoiCode_None(0),
    /**
     * 주유소
     */
    KNCategoryPoiCode_OilSt(10),
    /**
     * 가스충전소
     */
    KNCategoryPoiCode_GasSt(11),
    /**
     * 전기충전소
     */
    KNCategoryPoiCode_PowSt(12),
    /**
     * 정비소
     */
    KNCategoryPoiCode_Garage(13),
    /**
     * 여객전기충전소
     */
    KNCategoryPoiCode_ChargeSt(15),
    /**
     * 주차장
     */
    KNCategoryPoiCode_Parking(20),
    /**
     * 음식점
     */
    KNCategoryPoiCode_Food(30),
    /**
     * 카페
     */
    KNCategoryPoiCode_Cafe(31),
    /**
     * 술집
     */
    KNCategoryPoiCode_Bar(32),
    /**
     * 은행
     */
    KNCategoryPoiCode_Bank(33),
    /**
     * 대형마트
     */
    KNCategoryPoiCode_Mart(5034),
    /**
     * 호텔/펜션
     */
    KNCategoryPoiCode_Hotel(40),
    /**
     * 관광명소
     */
    KNCategoryPoiCode_Travel(50),
    /**
     * 병원
     */
    KNCategoryPoiCode_Hospital(60),
    /**
     * 약국
     */
    KNCategoryPoiCode_Pharmacy(69),
    /**
     * 편의점
     */
    KNCategoryPoiCode_Convenience(72),
    /**
     * 기타
     */
    KNCategoryPoiCode_ETC(99),

    ;

    companion object {
        /**
         * Scans the constants in declaration order and returns the first whose code is equal; for
         * example 34 yields Tag because the mart constant holds 5034, and -1 yields Tag as well.
         */
        fun fromValue(value: Int): KNCategoryPoiCode {
            return values().firstOrNull { it.value == value } ?: KNCategoryPoiCode_Tag
        }
    }

}
