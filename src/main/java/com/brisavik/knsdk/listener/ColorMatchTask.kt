/*
 * The colour refresh that dispatchColorUpdate starts (route actor requests 80 and 81): for each
 * theme colour slot asked for, the slot's colour is read again from the route theme and written
 * over every range of the route colour buffers recorded under it, then the map is redrawn and
 * completion runs. Line slots (even) recolour the fill buffers, stroke slots (odd, line + 1) the
 * border buffers, whose ranges are recorded under the line slot.
 */
package com.brisavik.knsdk.listener

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.maprender.MapRenderer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Indoor routes: the buffers of each building and floor. */
fun ColorMatchTask(asRenderer: MapRenderer, completion: (KNError?) -> Unit, types: IntArray): suspend CoroutineScope.() -> Unit = {
    getRouteMutex().withLock {
        val controller = asRenderer.routeController
        for ((building, floors) in controller.segmentMap) {
            for ((floor, ranges) in floors) {
                recolorRanges(asRenderer, true, types, ranges, controller.cachedLines[building]?.get(floor), controller.cachedArrows[building]?.get(floor))
            }
        }
    }
    asRenderer.requestRedraw()
    completion(null)
}

/** Outdoor routes: the buffers of each route index. */
fun ColorMatchTaskAlt(asRenderer: MapRenderer, completion: (KNError?) -> Unit, types: IntArray): suspend CoroutineScope.() -> Unit = {
    getRouteMutex().withLock {
        val controller = asRenderer.routeController
        for ((index, ranges) in controller.subIndoorMap) {
            recolorRanges(asRenderer, false, types, ranges, controller.indexedVertices[index], controller.borderVertexMap[index])
        }
    }
    asRenderer.requestRedraw()
    completion(null)
}

/** ranges, fills and borders hold one entry per level range, in the same order. */
private fun recolorRanges(
    asRenderer: MapRenderer, isIndoor: Boolean, types: IntArray,
    ranges: List<ConcurrentHashMap<Int, MutableList<Pair<Int, Int>>>>,
    fills: List<FloatArray>?, borders: List<FloatArray>?
) {
    val glColorInfo = asRenderer.routeController.theme(isIndoor)?.glColorInfo ?: return
    for (type in types) {
        val isStroke = type % 2 == 1
        val color = glColorInfo.findColorArray(type, isStroke, false)
        if (color.size < 3) continue
        val buffers = (if (isStroke) borders else fills) ?: continue
        ranges.forEachIndexed { k, byType ->
            val buffer = buffers.getOrNull(k) ?: return@forEachIndexed
            byType[if (isStroke) type - 1 else type]?.forEach { (start, end) ->
                if (end <= buffer.size) color.copyInto(buffer, start, 0, end - start)
            }
        }
    }
}
