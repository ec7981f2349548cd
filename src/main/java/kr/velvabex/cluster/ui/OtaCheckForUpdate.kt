/*
 * Runs the OTA manager's update check from the container, always passing false.
 */
package kr.velvabex.cluster.ui

import kr.velvabex.cluster.di.AppContainer

suspend fun checkForUpdateOnStart(container: AppContainer) = container.otaManager.checkForUpdate(false)
