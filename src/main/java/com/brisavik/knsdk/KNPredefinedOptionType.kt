/*
 * Lists the predefined route option types, each with its string value, covering unspecified,
 * favorite toggles, known-link inclusion and the initial route.
 */
package com.brisavik.knsdk

enum class KNPredefinedOptionType(val value: String) {
    KNPredefinedOptionType_Unspecified("UNSPECIFIED"), // 지정하지 않습니다.
    KNPredefinedOptionType_Favorite("FAVORITE"), // 즐겨찾기를 지정합니다.
    KNPredefinedOptionType_Unfavorite("UNFAVORITE"), // 즐겨찾기를 해제합니다.
    KNPredefinedOptionType_IncludeKnownLink("INCLUDE_KNOWN_LINK"), // 경로상에 알려진 링크가 포함되도록 합니다.
    KNPredefinedOptionType_InitialRoute("INITIAL_ROUTE") // 최초 경로 입니다.
}
