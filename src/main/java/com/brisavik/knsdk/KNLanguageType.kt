/*
 * Maps the SDK's integer language codes to enum entries and back.
 */
package com.brisavik.knsdk

enum class KNLanguageType(val value: Int) {
    /**
     * 한국어
     */
    KNLanguageType_KOREAN(0),
    /**
     * 영어
     */
    KNLanguageType_ENGLISH(1),
    /**
     * 일본어
     */
    KNLanguageType_JAPANESE(2),
    /**
     * 중국어
     */
    KNLanguageType_CHINESE(3),
    /**
     * 정의되지 않음
     */
    KNLanguageType_UNKNOWN(0);

    companion object {
        /**
         * Int 값으로부터 KNLanguageType 생성
         */
        fun fromValue(value: Int): KNLanguageType = when (value) {
            // KNLanguageType_UNKNOWN shares value 0 with Korean, so fromValue(0) returns Korean
            // and UNKNOWN never round-trips. Any value outside 0 to 3, such as 7, gives UNKNOWN.
            KNLanguageType_KOREAN.value -> KNLanguageType_KOREAN
            KNLanguageType_ENGLISH.value -> KNLanguageType_ENGLISH
            KNLanguageType_JAPANESE.value -> KNLanguageType_JAPANESE
            KNLanguageType_CHINESE.value -> KNLanguageType_CHINESE
            else -> KNLanguageType_UNKNOWN
        }
    }
}
