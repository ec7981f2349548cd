/*
 * Decides whether two matched positions on the road network can be joined within a length limit,
 * and returns the joining links. Both findRoute and isWithinLimit first try the direct cases: the
 * same link, a forward connection and a backward connection. Only after those fail do they run a
 * best-first search over neighbouring links. The search keeps a pending list ordered by estimate
 * and a set of visited link ids, so no link is queued twice. findRoute takes its candidate links
 * from tiles fetched through the loader, while isWithinLimit drives relaxNeighbors, which expands
 * one pending node per call. searchRouteAsync passes the same kind of search to a coroutine with a
 * timeout argument of 200.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.route.LinkKey
import com.brisavik.knsdk.route.NodeLinkInfo
import com.brisavik.knsdk.route.RouteLink
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The loader is the only state the instance holds; every search builds its own pending list and
 * visited set.
 */
class RouteSearcher(val loader: NetworkLinkCache){


    /**
     * Returns null when a direct case exceeds the limit or the search drains its pending list
     * without reaching the target, and SearchResult(null, -1) when the search is cut off, so
     * callers can tell "no path" from "gave up".
     */
    fun findRoute(
        aFromLink: NodeLinkInfo,
        aFromDist: Int,
        aToLink: NodeLinkInfo,
        aToDist: Int
    ):SearchResult?{

        // The fixed 4000 caps every accepted path length and also sets the remaining budget used
        // to size the search box.
        val LIMIT_LENGTH = 4000

        var associate:SearchResult? = null

        // The do/while(false) lets each case break straight to the shared log line and return.
        do {
            if (aFromLink.id() == aToLink.id()) {
                // 동일 링크인 경우
                val aLength = aFromDist + 0 - aFromLink.length()
                // Same-link case, traced: aFromDist 300 on a 500-long link gives 300 - 500 = -200,
                // which passes the limit check.
                if (aLength <= LIMIT_LENGTH) {
                    associate = SearchResult(listOf(aToLink), aLength)
                }
                break
            }
            // Forward case: the length is aFromDist alone, and the path lists the from link before
            // the to link.
            if (aFromLink.connectsTo(aToLink.id())) {
                // 정상적으로 이어지는 구간
                val aLength:Int = aFromDist + 0
                if (aLength <= LIMIT_LENGTH) {
                    associate = SearchResult(listOf(aFromLink, aToLink), aLength)
                }
                break
            }
            if (aToLink.connectsTo(aFromLink.id())){
                // 다음위치가 이전구간 이전에 위치하는 경우
                val aLength = aFromLink.length() - aFromDist + aToLink.length() - 0
                if (aLength <= LIMIT_LENGTH){
                    associate = SearchResult(listOf(aToLink, aFromLink), -aLength)
                }
                break
            }
            // 간혹 정상적으로 이어지지않는 구간은 별도의 Path Finding 을 통해서
            // 이전 매칭 구간에서, Next 매칭까지, LIMIT_LENGTH 를 벗어나지 않는 안에서,
            // Map Matching 성공한 이력이 있다면 유효하다고 판단됨
            if (aFromDist + 0 > LIMIT_LENGTH) break

            // A* ALGORITHM
            val aStart = aFromLink.point()
            val aCellMbr = MBR(GeoUtils.pointOf(aStart.x, aStart.y), GeoUtils.pointOf(aStart.x, aStart.y))
            // The remaining budget, e.g. aFromDist 1000 leaves 3000; an aFromDist below 0
            // makes it more than 4000 and returns SearchResult(null, -1) without searching.
            var pathSize = LIMIT_LENGTH - aFromDist - 0
            if (pathSize > LIMIT_LENGTH) {
                associate = SearchResult(null, -1)
                break
            }
            // The box starts as the single point of the from link and is inset by the budget on
            // both axes before tiles are fetched for it.
            aCellMbr.inset(pathSize, pathSize)
            // A null result means no neighbour is ever found, so the pending list drains and the
            // method returns null.
            val aNearby = if (aFromLink is RouteLink) loader.getTilesIn(aCellMbr) else loader.getIndoorMeshes(aToDist)

            // Root node: it has no parent and starts at cost aFromDist.
            val aPrev = SearchNode(null, aFromLink, aFromDist, 0, 0)
            // The start link is marked visited up front so it is never queued again.
            val aSearchSet = mutableSetOf<String>(LinkKey.of(aPrev.node().id()))
            val aPendingSet = mutableListOf<SearchNode>()
            aPendingSet.add(aPrev)

            var pathBest: SearchResult? = null

            var aTryCount = 0
            // Stops on a found path, an empty list, or the 500-expansion cap.
            while (pathBest == null && aPendingSet.size > 0) {
                aTryCount++

                val aNextLink = aPendingSet.first()

                var item: NodeLinkInfo? = null
                val aPrevDist = aNextLink.distance
                val aLinkTo = aNextLink.link

                // Each neighbour id is looked up in the nearby meshes, and the first mesh that
                // holds it wins; ids found in none are skipped.
                for (aNext in aLinkTo.neighbors) {
                    val aNextId = aNext.id.toString()

                    // 주변 링크 탐색, Lng 타일과 Plain Link 에서 검색한다
                    var aTarget = item
                    if (aNearby != null)
                        for (aMesh in aNearby) {
                            aTarget = aMesh.links[aNextId]
                            if (aTarget != null) {
                                break
                            }
                        }

                    // 대상 링크가 Lng 타일, Plain Link 에 존재하지 않는다면 ..
                    if (aTarget == null) {
                        continue
                    }

                    // 목표 링크에 도달한 경우
                    if (aTarget.linkId == aToLink.linkId) {
                        val aLength = 0 + aPrevDist
                        if (aLength <= LIMIT_LENGTH) {
                            val aPathNodes = ArrayList<NodeLinkInfo>()
                            aPathNodes.add(aLinkTo)
                            aPathNodes.add(aTarget)

                            // Walks the parent chain and prepends each link, so the path runs from
                            // the start to the target.
                            var aNow = aNextLink.parent
                            while (aNow != null) {
                                aPathNodes.add(0, aNow.link)
                                aNow = aNow.parent
                            }
                            pathBest = SearchResult(aPathNodes, aLength)
                        }
                        continue
                    }

                    // 이미 등록된 링크
                    if (aSearchSet.contains(aNextId)) {
                        continue
                    }


                    val aHead = aTarget.point()
                    // Accumulated cost is the neighbour's length plus the cost of the node being
                    // expanded.
                    val aCost = aTarget.length() + aPrevDist

                    // Straight-line distance from the neighbour's point to the target's end point,
                    // truncated to Int, serves as the heuristic.
                    val aDir = GeoUtils.distance(aHead.x, aHead.y, aToLink.endPoint().x, aToLink.endPoint().y).toInt()
                    val aEstimate = aCost + aDir + 0

                    if (aEstimate <= LIMIT_LENGTH) { // target 과 추정 거리안에서 일치하는 경우
                        aSearchSet.add(aNextId)

                        // 대기 목록은 누적 거리 순으로 정렬하여 삽입한다
                        val aPrev = SearchNode(aNextLink, aTarget, aCost, aPrevDist, aCost)
                        // Upper-bound binary search keeps the list ascending, with ties placed
                        // after existing entries. For estimates [100, 300, 300], a new 300 lands
                        // at index 3; an empty list gives index 0.
                        val aFrom = 0
                        var aFound = aPendingSet.size
                        var aMid = (aFrom + aFound) shr 1
                        var i = aFrom
                        while (i < aFound) {
                            if (aCost < aPendingSet[aMid].estimate) {
                                aFound = aMid
                            } else {
                                i = aMid + 1
                            }
                            aMid = (i + aFound) shr 1
                        }
                        aPendingSet.add(aMid, aPrev)
                    }
                }

                // The node is removed by value rather than by index 0, because newly inserted
                // nodes may now sit ahead of it.
                aPendingSet.remove(aNextLink)

                // 500회 탐색 후 중지
                if (aTryCount == 500) {
                    // After 500 expansions the search gives up with SearchResult(null, -1).
                    pathBest = SearchResult(null, -1)
                    break
                }
            }
            associate = pathBest
        } while (false)
        // Logs both ids, the limit and the start distance on every exit path.
        KNLog(msg=("==> 라우팅(")+aFromLink.id()+" -> "+aToLink.id()+"), Limit : "+LIMIT_LENGTH+", ("+aFromDist+", %0)")
        return associate
    }

    companion object {

        /**
         * Gives a yes/no answer using both offsets and a caller-given limit, with candidates taken
         * only from aIndoorLinks. Traces: same link 300 + 200 - 500 = 0; backward (500 - 300) +
         * (400 - 100) = 500. The loop has no expansion cap; it ends because each link is queued at
         * most once.
         */
        @JvmStatic
        fun isWithinLimit(
            aFromNode: NodeLinkInfo,
            aFromDist: Int,
            aToNode: NodeLinkInfo,
            aToDist: Int,
            aLimit: Int,
            aIndoorLinks: LinkedHashMap<String, NodeLinkInfo>,
        ): Boolean {
            if (aFromNode.linkId == aToNode.linkId) {
                // 동일 링크인 경우
                return aFromDist + aToDist - aFromNode.length() <= aLimit
            }
            if (aFromNode.connectsTo(aToNode.linkId)) {
                // 정상적으로 이어지는 구간
                return aFromDist + aToDist <= aLimit
            }
            if (aToNode.connectsTo(aFromNode.linkId)) {
                // 다음위치가 이전구간 이전에 위치하는 경우
                val aLength = (aFromNode.length() - aFromDist) + (aToNode.length() - aToDist)
                return aLength <= aLimit
            }
            // 간혹 정상적으로 이어지지않는 구간은 별도의 Path Finding 을 통해서
            // 이전 매칭 구간에서, Next 매칭까지, LIMIT_LENGTH 를 벗어나지 않는 안에서,
            // Map Matching 성공한 이력이 있다면 유효하다고 판단됨
            if (aFromDist + aToDist > aLimit) {
                return false
            }
            // A* ALGORITHM
            val aFrom = SearchNode(null, aFromNode, aFromDist, 0, 0)
            val aSearchList = mutableListOf<SearchNode>()
            aSearchList.add(aFrom)

            val aSearchSet = mutableSetOf<String>()
            aSearchSet.add(aFrom.link.linkId.toString())

            var aFind = false
            while (!aFind && aSearchList.size > 0) {
                aFind = relaxNeighbors(aSearchList, aToNode, aToDist, aLimit, aSearchSet, aIndoorLinks)
            }
            return aFind
        }

        /**
         * Expands the head of the pending list once. The list must be non-empty, because first()
         * throws on an empty list. It returns true if a neighbour is the target and the
         * accumulated cost plus aToDist fits the limit. The remaining neighbours are still queued
         * in the same call.
         */
        @JvmStatic
        fun relaxNeighbors(
            aPendingSet: MutableList<SearchNode>,
            aToNode: NodeLinkInfo,
            aToDist: Int,
            aLimit: Int,
            aSearchSet: MutableSet<String>,
            aLinks: LinkedHashMap<String, NodeLinkInfo>,
        ):Boolean{
            var aFind = false
            val aPrev = aPendingSet.first()
            val aPrevDist = aPrev.distance
            val aPrevLink = aPrev.link

            for (aNext in aPrevLink.neighbors) {
                val aId = aNext.id.toString()

                // 주변 링크 탐색
                val aCurNode = aLinks[aId]

                // Neighbours missing from aLinks are never considered.
                if (aCurNode == null) continue
                if (aCurNode.linkId == aToNode.linkId) {
                    if (aPrevDist + aToDist <= aLimit) {
                        aFind = true
                    }
                    continue
                }

                // 이미 등록된 링크
                if (aSearchSet.contains(aId)) {
                    continue
                }

                val aCost = aCurNode.length() + aPrevDist

                val aHead = aCurNode.point()

                val aDir = GeoUtils.distance(aHead.x, aHead.y, aToNode.endPoint().x, aToNode.endPoint().y).toInt()
                // Unlike findRoute, the estimate here includes aToDist, e.g. 1200 + 900 + 100 =
                // 2200.
                val aEstimate = aCost + aDir + aToDist

                if (aEstimate <= aLimit) { // target 과 추정 거리안에서 일치하는 경우
                    aSearchSet.add(aId)

                    // The node stores aEstimate as its estimate, so the pending list is ordered by
                    // the same value that is compared during insertion.
                    val aNewNode = SearchNode(aPrev, aCurNode, aCost, aCost, aEstimate)

                    val aRange = aPendingSet.size
                    var aStart = 0
                    var aEnd = aRange
                    var aMid = (0 + aRange) shr 1
                    while (aStart < aEnd) {
                        if (aEstimate < aPendingSet[aMid].estimate) {
                            aEnd = aMid
                        } else {
                            aStart = aMid + 1
                        }
                        aMid = (aStart + aEnd) shr 1
                    }
                    aPendingSet.add(aMid, aNewNode)
                }// 다음 Neighbor
            }
            // 현재 Neighbor 연결링크 탐색완료
            aPendingSet.remove(aPrev)

            // isWithinLimit keeps calling until this returns true or the list is empty.
            return aFind
        }
    }

    /**
     * Records the start instant and returns at once; the search runs on Dispatchers.Default inside
     * GlobalScope, so no caller scope can cancel it.
     */
    fun searchRouteAsync(aFromLink:RouteLink, aFromDist:Int, aToLink:RouteLink, aToDist:Int, aLimit: Int, onCompleted: ((SearchResult?, Int) -> Unit)?){
        val aSearchBegin = Instant.now()

        GlobalScope.launch(context = Dispatchers.Default) { PathSearchCoroutine(startLink=aFromLink, endLink=aToLink, startOffset=aFromDist, endOffset=aToDist, maxCost = aLimit, searchManager = this@RouteSearcher, startTime = aSearchBegin, timeoutMillis = 200, callback = { error, result -> onCompleted?.invoke(result, if (error == null) 0 else -1) }).run() }
    }
}
