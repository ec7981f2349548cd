/*
 * Lists the normal state and ten proximity or speed alerts; NORMAL is the only one without a
 * warning.
 */
package kr.velvabex.cluster.core.model

/**
 * Domain-level alert classification for UI emphasis.
 */
enum class AlertState {
    NORMAL,
    CAMERA_NEAR,
    SPEED_OVER,
    REST_AREA_NEAR,
    SPEED_BUMP_NEAR,
    SCHOOL_ZONE_NEAR,
    EV_CHARGER_NEAR,
    ACCIDENT_ZONE_NEAR,
    FREEZING_ZONE_NEAR,
    ROAD_HAZARD_NEAR,
    CONGESTION_NEAR
}
