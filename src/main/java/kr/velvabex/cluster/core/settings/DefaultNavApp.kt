/*
 * Navigation apps that can be chosen as the default, each with a display label.
 */
package kr.velvabex.cluster.core.settings

enum class DefaultNavApp(val label: String) {
    TESLA("테슬라"), KAKAO("카카오내비"), NAVER("네이버지도"), TMAP("티맵"),
}
