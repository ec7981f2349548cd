/*
 * Holds a tree of RouteNode objects rooted at startNode and derives lists from it: every node in
 * level order, one greedy path that always follows the safest child, and a window of nodes joined
 * by straight connections. Safety ordering comes from isSafer. When the absolute turn angles are
 * within 10, it falls back to link priorities; otherwise the smaller turn wins. buildGuidances
 * walks every tree node plus its direct alternates and turns each link's safety entries into
 * SafetyStatusResolver objects in the node's segments. It marks each node so that repeat calls
 * skip it. startNode must be set before any traversal; while it is null every collector returns an
 * empty result.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.checkStraightnessWithRGCode
import com.brisavik.knsdk.common.knnetworklinkmanager.objects.KNNLSafetyVoiceStatus
import com.brisavik.knsdk.common.knnetworklinkmanager.objects.KNNLSafeyStatus
import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.route.DetailedRouteLink
import com.brisavik.knsdk.route.RouteNode
import com.brisavik.knsdk.route.SafetyStatusResolver
import com.brisavik.knsdk.sectioncamera.DistanceGuidance
import com.brisavik.knsdk.sectioncamera.DistanceGuidance2
import com.brisavik.knsdk.sectioncamera.IndexedGuidance
import com.brisavik.knsdk.sectioncamera.IntersectionGuidance
import com.brisavik.knsdk.sectioncamera.SafetyData
import com.brisavik.knsdk.sectioncamera.SegmentGuidance
import com.brisavik.knsdk.sectioncamera.TimeCodedSafetySection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs

/**
 * 경로 노드 트리 순회, 직진 후보 수집, 안전 가이던스(SafetyStatusResolver) 생성
 */
class RouteBuilder(
    loader: NetworkLinkCache,
) {
    /**
     * One instance is shared through the whole findPathTo recursion, so a hit deep in one branch
     * stops descent in every other branch.
     */
    class TraversalFlag {
        var found: Boolean = false
    }

    companion object {
        /**
         * Sign is chosen so that an ascending sort puts the safer node first. The node with the
         * smaller absolute turn angle is always passed to isSafer as safer, so the angle gap it
         * sees is never negative. Returns 1 when a is not safer (a sorts after b) and -1
         * otherwise, never 0.
         */
        fun compareBySafety(a: RouteNode, b: RouteNode): Int {
            val result = if (abs(a.turnAngle) <= abs(b.turnAngle))
                !isSafer(safer = a, other = b, negate = false)
            else
                !isSafer(safer = b, other = a, negate = true)
            return if (result) 1 else -1
        }

        /**
         * Computes exactly the same ordering as compareBySafety; collectFirstPath uses this one
         * below the first branch level.
         */
        fun compareSafetyByNode(a: RouteNode, b: RouteNode): Int {
            val result = if (abs(a.turnAngle) <= abs(b.turnAngle))
                !isSafer(safer = a, other = b, negate = false)
            else
                !isSafer(safer = b, other = a, negate = true)
            return if (result) 1 else -1
        }

        /**
         * 회전각 차이가 10 미만이면 우선순위, 보조 우선순위, 회전각 순으로 비교
         * negate가 true면 결과를 반전
         */
        fun isSafer(safer: RouteNode, other: RouteNode, negate: Boolean): Boolean {
            // Defaults to true: when other turns at least 10 more than safer, the smaller turn
            // wins without any priority check. Example: angles 0 and 30 give a gap of 30, so the
            // result is true.
            var result = true
            val saferAngle = abs(safer.turnAngle)
            val otherAngle = abs(other.turnAngle)

            // Inside the gap, a higher priority wins, then a higher subPriority; a missing link
            // counts as 0. On a full tie, equal absolute angles favour a negative turnAngle;
            // otherwise the lower signed angle wins. Example: priorities 3 vs 2 give true. With
            // equal priorities, angles -15 vs 15 give true because -15 is not >= 0.
            if (otherAngle - saferAngle < 10) {
                val safLink = safer.link as DetailedRouteLink?
                val otherLink = other.link as DetailedRouteLink?
                val saferPrio = safLink?.priority ?: 0.toByte()
                val otherPrio = otherLink?.priority ?: 0.toByte()
                val saferSubPrio = safLink?.subPriority ?: 0.toByte()
                val otherSubPrio = otherLink?.subPriority ?: 0.toByte()

                result = !(saferPrio <= otherPrio && (saferPrio != otherPrio ||
                        (saferSubPrio <= otherSubPrio && (saferSubPrio != otherSubPrio ||
                                (if (saferAngle == otherAngle) safer.turnAngle >= 0
                                else safer.turnAngle >= other.turnAngle)))))
            }

            // compareBySafety passes swapped arguments with negate set, and its own outer negation
            // cancels this one.
            if (negate) {
                result = !result
            }
            return result
        }

        /**
         * 각 노드의 alternates 노드를 모아 반환
         */
        fun collectLinkedNodes(allNode: ArrayList<RouteNode>): ArrayList<RouteNode> {
            // Alternates are appended in node order without de-duplication, so a node listed as an
            // alternate of two nodes appears twice.
            val linkedNodes = ArrayList<RouteNode>()
            for (node in allNode) {
                node.alternates?.let {
                    linkedNodes.addAll(it)
                }
            }
            return linkedNodes
        }

        /**
         * 아직 처리되지 않은 모든 노드의 안전 가이던스를 SafetyStatusResolver로 변환해 segments에 추가
         */
        fun buildGuidances(builder: RouteBuilder) {
            // Children of alternates are not visited; only tree nodes and the alternates directly
            // attached to them are processed.
            val allNode = builder.collectAllNodes()
            val linkedNodes = collectLinkedNodes(allNode)

            val allNodes = allNode + linkedNodes
            val keys = builder.lock.withLock {
                allNodes
                    .mapNotNull { it.link?.linkId }
                    .toMutableSet()
            }

            for (node in allNodes) {
                // isInvalid marks nodes that have already been converted. It is set at the end of
                // the loop, so a node reached both as a tree node and as an alternate gains
                // resolvers once. A later buildGuidances call adds nothing for it.
                if (node.invalid) continue
                // Nodes with a null link are skipped before being marked, so they are retried on
                // every call.
                val link = node.link as DetailedRouteLink? ?: continue

                if (node.segments == null) {
                    node.segments = ArrayList()
                }

                val guidances = link.safeties
                if (guidances != null && guidances.size > 0) {
                    for (g in guidances) {
                        // An entry must be both IndexedGuidance and SafetyData to produce a
                        // resolver; anything else is dropped.
                        val idxGuide = g as? IndexedGuidance ?: continue
                        val safetyData = g as? SafetyData ?: continue

                        var index = 0
                        var value = 0
                        // kind decides how position and value are read. Kinds not listed, or
                        // entries whose concrete type does not match their kind, keep index 0 and
                        // value 0 but still produce a resolver.
                        when (idxGuide.kind) {
                            1 -> {
                                val dg = idxGuide as? DistanceGuidance
                                if (dg != null) {
                                    // Kind 1 carries only a position; findIndex maps it to an
                                    // index on this link, and value stays 0.
                                    index = link.findIndex(dg.location.pos)
                                }
                            }
                            3 -> {
                                val dg = idxGuide as? DistanceGuidance2
                                if (dg != null) {
                                    index = link.findIndex(dg.location.pos)
                                    value = dg.limitSpeed.toInt()
                                }
                            }
                            5 -> {
                                val dg = idxGuide as? IntersectionGuidance
                                if (dg != null) {
                                    index = link.findIndex(dg.location.pos)
                                    value = dg.limitSpeed.toInt()
                                }
                            }
                            6 -> {
                                val dg = idxGuide as? TimeCodedSafetySection
                                if (dg != null) {
                                    index = link.findIndex(dg.location.pos)
                                    // Kind 6 takes its value from resolveTimeLimit instead of a
                                    // stored field.
                                    value = dg.resolveTimeLimit()
                                }
                            }
                            7 -> {
                                val ng = idxGuide as? SegmentGuidance
                                if (ng != null) {
                                    index = link.findIndex(ng.location.pos)
                                    value = ng.speedLimit
                                }
                            }
                        }

                        // Every resolver starts in the Init status, with no voice status and a
                        // GeoPoint of 0, 0.
                        val resolver = SafetyStatusResolver(
                            safetyData,
                            idxGuide.kind,
                            GeoPoint(0, 0),
                            value,
                            index,
                            link.roadType.toInt(),
                            KNNLSafeyStatus.KNNLSafeyStatus_Init,
                            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_None
                        )
                        resolver.linkOffset = link.distanceFromStart(safetyData.location.pos)
                        node.segments?.add(resolver)
                    }
                }

                node.invalid = true
            }
        }

        /**
         * node부터 targetLinkId 링크를 가진 노드까지의 경로를 DFS로 path에 수집
         */
        fun findPathTo(
            node: RouteNode?,
            targetLinkId: Long,
            path: ArrayList<RouteNode>,
            flag: TraversalFlag,
        ) {
            // Pre-order depth-first search: each visited node is pushed before its link id is
            // checked. On a match the call returns without popping, and the shared flag keeps
            // later calls from descending or popping.
            if (node == null || flag.found) return
            path.add(node)

            val nodeLinkId = node.link?.linkId

            if (nodeLinkId == targetLinkId) {
                flag.found = true
                return
            }

            if (!flag.found) {
                node.children?.forEach { child ->
                    findPathTo(child, targetLinkId, path, flag)
                }
            }

            // A subtree that did not reach the target removes its own node on the way back, so a
            // failed branch leaves path as it was.
            if (!flag.found) {
                path.removeLastOrNull()
            }
        }
    }

    /**
     * Guards the link-id collection in buildGuidances.
     */
    val lock = ReentrantLock()

    var routeData: RouteTable? = null
    var startNode: RouteNode? = null
    var endNode: RouteNode? = null
    var routeContext: RouteContext? = null

    /**
     * Window filled by collectStraightNodes; it is emptied on any non-straight connection, and its
     * summed link length is held near 100.
     */
    val candidates = ArrayList<RouteNode>()
    var pendingNodes: List<RouteNode> = ArrayList()

    var isEnabled = true
    var isActive = true

    init {
        linkedSetOf<Long>()
    }

    var guides: List<SafetyStatusResolver> = emptyList()

    /**
     * pendingNodes의 각 노드로 분기 목록을 갱신
     */
    fun updatePending() {
        // The loop iterates the list that was held when it started. Reassigning pendingNodes
        // inside it only changes what the next gatherBranches call receives and what remains
        // afterwards.
        for (node in pendingNodes) {
            pendingNodes = node.gatherBranches(pendingNodes.toMutableList())
        }
    }

    /**
     * BFS로 모든 RouteNode 수집 (startNode → children)
     */
    fun collectAllNodes(): ArrayList<RouteNode> {
        // Level-order walk that uses an ArrayList as its queue. There is no visited set, so a node
        // reachable from two parents is listed once per parent.
        val nodes = ArrayList<RouteNode>()
        val startN = startNode ?: return nodes
        nodes.add(startN)
        val queue = ArrayList<RouteNode>()
        startN.children?.let { queue.addAll(it) }
        while (queue.isNotEmpty()) {
            val node = queue.removeFirstOrNull() ?: break
            node.children?.let { queue.addAll(it) }
            nodes.add(node)
        }
        return nodes
    }

    /**
     * 안전 우선순위 1위 경로 수집
     * 매 분기마다 안전 비교로 가장 안전한 자식만 따라가며 끝까지 내려감
     */
    fun collectFirstPath(): ArrayList<RouteNode> {
        val nodes = ArrayList<RouteNode>()
        val startN = startNode ?: return nodes
        nodes.add(startN)

        // startNode 자식들 중 가장 안전한 것부터 시작
        val startChildren = startN.children?.toMutableList() ?: return nodes
        if (startChildren.isEmpty()) return nodes

        val queue = ArrayList<RouteNode>()
        // 1차 분기에서 가장 안전한 1개만
        val sorted = startChildren.sortedWith(::compareBySafety)
        // Only the safest first-level child is queued, and each iteration queues at most one
        // child. The queue therefore never holds more than one node, and the result is a single
        // chain from root to leaf.
        queue.add(sorted.first())

        while (queue.isNotEmpty()) {
            val node = queue.removeFirstOrNull() ?: break
            nodes.add(node)

            // 자식 중 가장 안전한 1개만 따라감
            val children = node.children?.toMutableList()
            if (children.isNullOrEmpty()) continue
            val safest = children.sortedWith(::compareSafetyByNode).first()
            queue.add(safest)
        }
        return nodes
    }

    /**
     * 직진 후보 분기 수집
     * qsNode에서 startNode 링크까지의 경로상 연결이 직진이면 후보로 추가하고,
     * 직진이 아니면 후보를 비움. 후보 누적 길이 100을 기준으로 앞쪽 후보를 제거
     */
    fun collectStraightNodes(qsNode: RouteNode?) {
        // Does nothing unless startNode and its link are set; that link id is the search target.
        val startN = startNode ?: return
        val qsLinkId = startN.link?.linkId ?: return

        val pathNodes = ArrayList<RouteNode>()
        // The search starts at qsNode and stops at the node carrying startNode's link id.
        findPathTo(qsNode, qsLinkId, pathNodes, TraversalFlag())
        val pathSnapshot = pathNodes.toList()

        // Fewer than two nodes give no connection to test.
        if (pathSnapshot.size < 2) return

        for (j in 0 until pathSnapshot.size - 1) {
            // These locals shadow the startNode and endNode properties; they are the two ends of
            // one connection on the path.
            val startNode = pathSnapshot[j]
            val endNode = pathSnapshot[j + 1]
            val startLink = startNode.link ?: continue
            val linkInfos = startLink.linkInfos ?: continue

            for (linkInfo in linkInfos) {
                // Only linkInfos of the current link that point at the next path node are tested.
                if (endNode.link?.linkId != linkInfo.linkId) continue
                // A non-straight rgCode empties the window, so candidates only ever hold an
                // unbroken straight run.
                if (!checkStraightnessWithRGCode(linkInfo.rgCode)) {
                    candidates.clear()
                    continue
                }

                if (candidates.size <1) {
                    candidates.add(startNode)
                } else {
                    // currentCandidates is the same list, not a copy, and its sum is measured
                    // before startNode is added.
                    val currentCandidates = candidates
                    var currentSum = 0
                    for (candidate in currentCandidates) {
                        val length = candidate.link?.length()
                        if (length != null) {
                            currentSum += length
                        }
                    }

                    if(currentSum < 100){
                        candidates.add(startNode)
                    }else{
                        // Once the window reaches 100, it is measured again twice: once without
                        // its oldest node, and once with the new node appended.
                        val newCandidates = currentCandidates.toMutableList().apply { this.removeFirstOrNull() }

                        var currentNewSum = 0
                        for (candidate in newCandidates) {
                            val length = candidate.link?.length()
                            if (length != null) {
                                currentNewSum += length
                            }
                        }

                        val nextCandidates = newCandidates.toMutableList().apply { add(startNode) }

                        var nextNewSum = 0
                        for (candidate in nextCandidates) {
                            val length = candidate.link?.length()
                            if (length != null) {
                                nextNewSum += length
                            }
                        }

                        // Both sums under 100 keep every node; otherwise the oldest node is
                        // dropped before appending. Example: lengths 60 and 50 (sum 110) with a
                        // new 30 give 50 + 30 = 80, so all three stay. With a new 70 the sum is
                        // 120, so 60 is dropped, leaving 50 and 70.
                        if(currentNewSum < 100 && nextNewSum < 100){
                            candidates.add(startNode)
                        }else{
                            candidates.removeFirstOrNull()
                            candidates.add(startNode)
                        }
                    }
                }
            }
        }


    }
}
