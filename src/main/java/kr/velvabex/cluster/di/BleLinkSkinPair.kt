/*
 * A suspending two-argument function that returns the link state and car skin, unchanged, as a
 * Pair.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.ble.Esp32CarSkin
import kr.velvabex.cluster.core.model.BleLinkState

internal class BleLinkSkinPair : suspend (BleLinkState, Esp32CarSkin) -> Pair<BleLinkState, Esp32CarSkin> {
    override suspend fun invoke(state: BleLinkState, skin: Esp32CarSkin) = state to skin
}
