/*
 * Forwards a display update to the registered load listener, doing nothing while no listener is
 * set.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNDisplayType

internal suspend fun DisplayUpdateCoroutine(
    index: Int,
    displayType: KNDisplayType,
    skyState: Int,
    weather: String
) {
    val callback = MeshCacheStore.loadListener ?: return
    callback.onDisplayUpdate(index, displayType, skyState, weather)
}
