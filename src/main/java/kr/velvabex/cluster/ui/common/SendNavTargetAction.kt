/*
 * Forwards the held navigation target to the copilot's send method; nothing is caught, so any
 * failure reaches the caller.
 */
package kr.velvabex.cluster.ui.common

import kr.velvabex.cluster.ai.NavActionTarget
import kr.velvabex.cluster.di.AppContainer

private class SendNavTargetAction(
    private val container: AppContainer,
    private val navTarget: NavActionTarget,
) {
    suspend operator fun invoke() {
        container.aiCopilot.sendTargetToTeslaNav(navTarget)
    }
}
