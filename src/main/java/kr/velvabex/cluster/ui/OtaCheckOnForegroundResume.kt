/*
 * Forwards the drivingNow flag unchanged to the OTA manager's foreground-resume check.
 */
package kr.velvabex.cluster.ui

import kr.velvabex.cluster.di.AppContainer

suspend fun checkOtaOnForegroundResume(container: AppContainer, drivingNow: Boolean) =
    container.otaManager.checkOnForegroundResume(drivingNow)
