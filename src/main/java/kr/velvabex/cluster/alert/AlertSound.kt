/*
 * Fixed set of alert identifiers, from camera proximity to wake acknowledgement.
 */
package kr.velvabex.cluster.alert

enum class AlertSound {
    CAMERA_NEAR,
    CAMERA_CLOSE,
    SPEED_OVER,
    REST_AREA,
    SPEED_BUMP,
    SCHOOL_ZONE,
    WAKE_ACK,
}
