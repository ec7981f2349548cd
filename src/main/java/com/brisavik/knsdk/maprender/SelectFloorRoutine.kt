/*
 * Applies the floor MapRenderer.selectFloor chose: the floor's number (or -1 for "nothings") becomes
 * the level index both parking lists are filtered by, the parking lists are rebuilt for it, a
 * render is asked for, and result gets the two indices and the floor id.
 */
package com.brisavik.knsdk.maprender

import kotlinx.coroutines.CoroutineScope

fun SelectFloorRoutine(result: (Int?, Int?, String?) -> Unit, renderer: MapRenderer): suspend CoroutineScope.() -> Unit = {
    val floor = renderer.selectedFloor
    val index = floor.toIntOrNull() ?: -1
    renderer.primaryLayerIndex = index
    renderer.secondaryLayerIndex = index
    MapRenderer.rebuildLayerLists(renderer)
    renderer.renderUpdateCommand?.onUpdateRenderer(0)
    result(renderer.primaryLayerIndex, renderer.secondaryLayerIndex, floor)
}
