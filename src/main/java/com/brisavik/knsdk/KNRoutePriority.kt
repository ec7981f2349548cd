package com.brisavik.knsdk

/** What a route search puts first. */
enum class KNRoutePriority {
    KNRoutePriority_Recommend;
}
