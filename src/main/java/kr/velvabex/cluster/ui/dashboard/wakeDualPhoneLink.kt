/*
 * Reaches the link through the AppContainer, so callers need only the container, never the link
 * itself.
 */
package kr.velvabex.cluster.ui.dashboard

import kr.velvabex.cluster.di.AppContainer

/** 대시보드 터치(press) 시 공유 [kr.velvabex.cluster.link.DualPhoneLink] 에 터치 wake 를 알린다. */
internal suspend fun wakeDualPhoneLink(container: AppContainer) {
    container.dualPhoneLink.onUserTouchWake()
}
