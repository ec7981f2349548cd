/*
 * Searches a square window around a screen point for a route candidate and writes the result into
 * the shared resultRef instead of returning it. The window's corners are unprojected and the
 * overlay layer is copied to a list. Both go to MapRenderer's range search, which is split into
 * five ordered part calls sharing one IntRef cursor when pointBudget exceeds five. The returned
 * value is the overlay copy.
 */
package com.brisavik.knsdk.maprender

import com.brisavik.knsdk.common.util.FloatPoint
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class RouteCandidateSearch(
    private val renderer: MapRenderer,
    private val center: FloatPoint,
    private val pointBudget: Int,
    private val resultRef: Ref.ObjectRef<Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>?>
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun search(): List<Pair<*, *>>? {
        val corners = listOf(
            FloatPoint(0f, 0f),
            FloatPoint(0f, 0f),
            FloatPoint(0f, 0f),
            FloatPoint(0f, 0f)
        )
        // Corners go (−,−), (+,−), (+,+), (−,+) around the center, so radius 10 at (100, 50) spans
        // x 90 to 110 and y 40 to 60.
        val radius = renderer.touchRadius
        renderer.unprojectPoint(center.x - radius, center.y - radius, corners[0])
        renderer.unprojectPoint(center.x + radius, center.y - radius, corners[1])
        renderer.unprojectPoint(center.x + radius, center.y + radius, corners[2])
        renderer.unprojectPoint(center.x - radius, center.y + radius, corners[3])

        // With no overlay layer the search stops here and resultRef is left untouched.
        val overlay = renderer.touchCache ?: return null
        val entries = overlay.toList()

        coroutineScope {
            if (pointBudget > 5) {
                // Search in five sequential slices; the last non-null result wins.
                val progressIndex = Ref.IntRef()

                // Each async is awaited at once, so the parts never overlap and each sees the
                // cursor value set just before it.
                async {
                    MapRenderer.findMatchingPair(renderer, corners, progressIndex.element, progressIndex.element + pointBudget / 5, entries)
                }.await()?.let {
                    resultRef.element = it as Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>
                }

                // The step uses integer division, so pointBudget 12 steps by 2 and the parts are
                // called with the cursor at 0, 2, 4, 6 and 8.
                progressIndex.element += pointBudget / 5
                async {
                    MapRenderer.findMatchingPair(renderer, corners, progressIndex.element, progressIndex.element + pointBudget / 5, entries)
                }.await()?.let {
                    resultRef.element = it as Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>
                }

                progressIndex.element += pointBudget / 5
                async {
                    MapRenderer.findMatchingPair(renderer, corners, progressIndex.element, progressIndex.element + pointBudget / 5, entries)
                }.await()?.let {
                    resultRef.element = it as Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>
                }

                progressIndex.element += pointBudget / 5
                async {
                    MapRenderer.findMatchingPair(renderer, corners, progressIndex.element, progressIndex.element + pointBudget / 5, entries)
                }.await()?.let {
                    resultRef.element = it as Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>
                }

                progressIndex.element += pointBudget / 5
                async {
                    MapRenderer.findMatchingPair(renderer, corners, progressIndex.element, pointBudget, entries)
                }.await()?.let {
                    resultRef.element = it as Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>
                }
            } else {
                // Unlike the sliced path, a null result is stored here and clears any earlier
                // value.
                resultRef.element = MapRenderer.findMatchingPair(renderer, corners, 0, pointBudget, entries) as Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>?
            }
        }

        return entries
    }
}
