package kr.velvabex.cluster.core.settings

/**
 * 알림 채널의 (visual, audio) boolean 쌍.
 *
 * 기본은 visual+audio 모두 ON.
 */
data class AlertChannelConfig(
    val visual: Boolean = true,
    val audio: Boolean = true,
) {
    /** visual 또는 audio 중 하나라도 켜져 있으면 true. */
    val isAnyEnabled: Boolean get() = visual || audio
}
