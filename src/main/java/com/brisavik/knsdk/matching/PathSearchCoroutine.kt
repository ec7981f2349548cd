/*
 * Searches for a link path from startLink to endLink under an optional cost ceiling, then hands
 * the result, the error or neither to callback. Three direct link pairings are answered without a
 * search. Otherwise a best-first search expands links from a priority-sorted openList, loading the
 * mesh at each link's end and blocking until that load answers. It stops on a found path, a load
 * error, an empty list or a timeout.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.route.LinkIndex
import com.brisavik.knsdk.route.NodeLinkInfo
import com.brisavik.knsdk.route.RouteLink
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

class PathSearchCoroutine(
    private val startLink: NodeLinkInfo,
    private val endLink: NodeLinkInfo,
    private val startOffset: Int,
    private val endOffset: Int,
    private val maxCost: Int,
    private val searchManager: RouteSearcher,
    private val startTime: Instant,
    private val timeoutMillis: Long,
    private val callback: ((KNError?, SearchResult?) -> Unit)?
) {

    suspend fun run() {
        val (result, error) = search()
        callback?.invoke(error, result)
    }

    private suspend fun search(): Pair<SearchResult?, KNError?> {
        // A negative maxCost means no ceiling, here and in every check below. On one link the cost
        // is startOffset + endOffset - length, so length 100 with offsets 30 and 80 gives 10.
        if (startLink.id == endLink.id) {
            val totalCost = startOffset + endOffset - startLink.length()
            return if (maxCost < 0 || totalCost <= maxCost) {
                SearchResult(listOf(endLink), totalCost) to null
            } else null to null
        }

        if (startLink.isConnectedTo(endLink.id)) {
            val totalCost = startOffset + endOffset
            return if (maxCost < 0 || totalCost <= maxCost) {
                SearchResult(listOf(startLink, endLink), totalCost) to null
            } else null to null
        }

        // In this case the pair comes back end link first with the cost negated, while the ceiling
        // is checked against the positive sum.
        if (endLink.isConnectedTo(startLink.id)) {
            val dist1 = startLink.length() - startOffset
            val dist2 = endLink.length() - endOffset
            val cost = -(dist1 + dist2)
            return if (maxCost < 0 || (dist1 + dist2) <= maxCost) {
                SearchResult(listOf(endLink, startLink), cost) to null
            } else null to null
        }

        // Every longer path costs at least both offsets, so when they already exceed the ceiling
        // no search runs.
        if (maxCost >= 0 && (startOffset + endOffset) > maxCost) return null to null

        val startNode = SearchNode(null, startLink, startOffset, 0, 0)
        val openList = mutableListOf(startNode)
        val visited = mutableSetOf(startNode.link.id.toString())

        var finalResult: SearchResult? = null
        var finalError: KNError? = null

        while (true) {
            if (finalResult != null || openList.isEmpty()) break

            val current = openList.first()
            val point = current.link.shape.let { (it.points[it.pointCount - 1]) }
            val error = Ref.ObjectRef<KNError>()
            val linkSet = Ref.ObjectRef<LinkIndex>()
            val latch = Semaphore(0, true)

            // 링크 끝점이 속한 메쉬를 요청하고 응답을 기다린다
            val loader = searchManager.loader
            val meshCallback = SearchCallback(error, linkSet, latch)
            val meshGrid = loader.indoorGrid
            if (meshGrid != null && loader.ready) {
                // The mesh number is column-major from the last shape point: (x / cellWidth) *
                // rowCount + y / cellHeight.
                val column = point.x / meshGrid.cellWidth * meshGrid.rows
                loader.loadMesh(point.y / meshGrid.cellHeight + column, meshCallback)
            } else {
                latch.release()
            }
            // The semaphore starts without permits, so this thread waits until a release; error
            // and linkSet are read only after it.
            latch.acquireUninterruptibly()

            if (error.element != null) {
                finalError = error.element
            } else if (linkSet.element != null) {
                val dist = GeoUtils.distance(current.link.endPoint().x, current.link.endPoint().y, endLink.startPoint().x, endLink.startPoint().y).toInt()
                val tolerance = current.distance
                // Both the straight-line gap to the end and the distance already covered must pass
                // a bound. A gap of 6000 with 3000 covered misses 5000 but passes 1000, so the
                // second set applies.
                val (gradRatio, roadTypeRatio1, roadTypeRatio2, roadTypeRatio3, linkWeight) =
                    if (dist > 5000 && tolerance > 5000)
                        arrayOf(0.75, 0.5, 4.0, 8.0, 2.0)
                    else if (dist > 1000 && tolerance > 1000)
                        arrayOf(0.8, 0.6, 3.0, 6.0, 1.5)
                    else arrayOf(0.8, 0.7, 2.0, 4.0, 1.2)

                for (i in 0 until current.link.nextLinks.size) {
                    val key = current.link.nextLinks[i].id.toString()
                    val neighbor = (linkSet.element?.linkMap()?.get(key) as RouteLink?) ?: continue

                    // The end link is tested before the visited check and is never added to
                    // visited, so any node may reach it.
                    if (neighbor.id == endLink.id) {
                        val cost = current.distance + endOffset
                        if (maxCost < 0 || cost <= maxCost) {
                            val path = mutableListOf(current.link, neighbor)
                            var node: SearchNode? = current.parent
                            while (node != null) {
                                path.add(0, node.link)
                                node = node.parent
                            }
                            finalResult = SearchResult(path, cost)
                        }
                        continue
                    }

                    if (visited.contains(key)) continue

                    val neighborDist = neighbor.length() + current.distance
                    var heuristic = GeoUtils.distance(neighbor.endPoint().x, neighbor.endPoint().y, endLink.startPoint().x, endLink.startPoint().y).toInt()

                    if (maxCost >= 0 && (neighborDist + heuristic + endOffset) > maxCost) continue

                    // Each road type scales the neighbour length by a factor from the chosen set;
                    // type 7 under the last set adds 200 * 2.0 = 400 for a link of length 200.
                    val cost = when {
                        neighbor.roadType < 2 -> {
                            val onlyTime = current.cost + (neighbor.length() * roadTypeRatio1).toInt()
                            if (neighbor.roadType.toInt() == 0) heuristic = (heuristic * roadTypeRatio1).toInt()
                            onlyTime
                        }
                        neighbor.roadType < 5 -> {
                            current.cost + (neighbor.length() * gradRatio).toInt()
                        }
                        neighbor.roadType < 7 -> {
                            current.cost + (neighbor.length() * linkWeight).toInt()
                        }
                        neighbor.roadType == 7.toByte() -> {
                            current.cost + (neighbor.length() * roadTypeRatio2).toInt()
                        }
                        else -> {
                            current.cost + (neighbor.length() * roadTypeRatio3).toInt()
                        }
                    }

                    // Marking on insertion rather than on expansion keeps only the first route
                    // that queues each link.
                    visited.add(key)
                    val newNode = SearchNode(current, neighbor, neighborDist, cost, cost + heuristic)
                    // 우선순위 순서를 유지하도록 삽입
                    var low = 0
                    var high = openList.size
                    var mid = high shr 1
                    while (low < high) {
                        // This upper-bound search puts a new node after any equal priorities: for
                        // 5, 8, 8, 12 and a new 8, mid goes 2 and then 3, and the node lands at
                        // index 3.
                        if (newNode.priority < openList[mid].priority) high = mid else low = mid + 1
                        mid = (low + high) shr 1
                    }
                    // A node cheaper than current lands ahead of it, which is why current is then
                    // removed by value rather than from index 0.
                    openList.add(mid, newNode)
                }
            }

            // 노드 제거
            openList.remove(current)

            if (finalError != null) break
            if (finalResult != null) break

            // Time counts from the caller's startTime and is checked only between expansions, so a
            // single mesh wait can overrun it.
            if (Duration.between(startTime, Instant.now()).toMillis() > timeoutMillis) {
                finalError = com.brisavik.knsdk.common.objects.error()
                break
            }
        }
        return finalResult to finalError
    }
}
