/*
 * Builds and maintains a tree of candidate paths through a road-link network. Each node wraps one
 * link and carries its path of link ids from the root, plus running length and angle-based offset
 * scores. expandBranches grows the tree from a node's end point. gatherBranches does the same
 * while reusing existing children and alternates. Both return an updated list of frontier nodes
 * where expansion stopped. rebaseSubtree and resetState make a node the new origin, shifting its
 * descendants' scores and paths so the tree can be reused as travel advances.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.matching.NetworkLinkCache

/**
 * The offsets and length passed in are already totals for the path from the root. The turn angle
 * is derived here from the parent's geometry, so a non-null parent must have a link with at least
 * two shape points.
 */
class RouteNode(parent: RouteNode?, aLink: RouteLink, accumulated: Double, sideOffset: Double, lateralOffset: Double, length: Double) {
    /**
     * Always set from aLink in init. It is nullable only in its declared type, which is why
     * callers fall back with ?: or ?.
     */
    val link: RouteLink?
    var parent: RouteNode?
    var children: ArrayList<RouteNode>? = null
    /**
     * Branches that failed the child test but had a branchLateralOffset above -0.3. They are kept
     * unexpanded so gatherBranches can later promote them to children, and rebaseSubtree shifts
     * them along with the subtree.
     */
    var alternates: ArrayList<RouteNode>? = null
    /**
     * Set when the link store has no link for a branch id. In the multi-branch loops it is
     * rewritten for each branch looked up, so the final value reflects the last branch that was
     * checked.
     */
    var deadEnd = false
    /**
     * Signed heading change from the parent link's last segment to this link's first segment. It
     * stays 0 for a root node.
     */
    var turnAngle = 0
    /**
     * Sum of branchA over multi-branch steps only. Single-branch steps pass the parent's value
     * through unchanged.
     */
    var accumulated = accumulated
    /**
     * Path length from the root up to the end of this link. A child gets its parent's length plus
     * the length of its own link.
     */
    var length = length
    /**
     * Sum of branchA over every step, both single-branch and multi-branch.
     */
    var sideOffset = sideOffset
    /**
     * Sum of aoff, the entry-heading score, over every step.
     */
    var lateralOffset = lateralOffset
    var segments: MutableList<SafetyStatusResolver>? = null
    var invalid = false

    /**
     * Ids of every link from the root down to this node, with this node's own id last. It is never
     * empty after init, which resetState and rebaseSubtree rely on when they write index 0.
     */
    var linkIds = arrayListOf<Long>()
    /**
     * Read once at construction. If it is null, both expansion methods return the input list
     * unchanged.
     */
    val linkLookup: NetworkLinkCache? = KNSDK.sharedNetworkLinkManager()?.linkDatabase

    /**
     * Distance cap for growing from this node. Together with the thresholds below, it gates which
     * branches become children: the low pair applies while length is at most 200, and the high
     * pair applies beyond that.
     */
    var distanceLimit = 1200.0
    var lowThresholdA = -1.0
    var lowThresholdB = -1.3
    val highThresholdA = -0.5
    val highThresholdB = -0.7

    init {
        this.parent = parent
        link = aLink

        // The parent's path is copied rather than shared, so later edits to one node's ids, as
        // rebaseSubtree makes, do not leak into its relatives.
        if (parent != null) {
            linkIds = ArrayList()
            linkIds.addAll(parent.linkIds)
            linkIds.add(aLink.id)
        } else {
            linkIds.clear()
            linkIds.add(aLink.id)
        }

        // Rank 0 sets the same values as the field defaults, and rank 1 touches only
        // distanceLimit. Other ranks keep the defaults.
        when (aLink.rank) {
            0.toByte() -> {
                distanceLimit = 1200.0
                lowThresholdA = -1.0
                lowThresholdB = -1.3
            }

            1.toByte() -> {
                distanceLimit = 1200.0
            }
        }

        // Turn angle between the end of the parent link and the start of this link, normalized to [-180, 180]
        val plink = parent?.link
        if (null != plink) {
            // The parent's exit heading comes from its last two shape points, and this link's
            // entry heading from its first two.
            val pCount = plink.shape.count
            val p1 = plink.shape.points[pCount - 2]
            val p2 = plink.shape.points[pCount - 1]
            val sh = GeoUtils.heading(p1, p2)

            val cshape = aLink.shape
            val p3 = cshape.points[0]
            val p4 = cshape.points[1]
            val ch = GeoUtils.heading(p3, p4)

            // For example, an exit heading of 350 and an entry heading of 10 give 10 - 350 = -340,
            // which the wrap turns into 20.
            var ta = (ch - sh)
            if (ta > 180) {
                ta -= 360
            } else if (ta < -180) {
                ta += 360
            }

            turnAngle = ta
        }
    }

    companion object {
        @JvmStatic
        fun isSameBranch(lhs: RouteNode, rhs: RouteNode): Boolean {
            // Compares by content rather than identity, so the lists can locate an entry
            // equivalent to a node. Two nodes match when their path depth, their own and parent
            // link ids, and all three offsets are equal.
            return (lhs.linkIds.size == rhs.linkIds.size
                    && lhs.link?.id == rhs.link?.id
                    && lhs.parent?.link?.id == rhs.parent?.link?.id
                    && lhs.sideOffset == rhs.sideOffset
                    && lhs.length == rhs.length
                    && lhs.lateralOffset == rhs.lateralOffset)
        }
    }

    /**
     * Grows the subtree from this link's end and returns a copy of branchNodes edited as a
     * frontier list. This node is added when it cannot or did not fully branch, and its equivalent
     * entry is removed once its children cover it. Children are expanded recursively, depth first,
     * threading the same list through each call.
     */
    fun expandBranches(branchNodes: MutableList<RouteNode>): MutableList<RouteNode> {
        var nodes: MutableList<RouteNode> = arrayListOf()
        nodes.addAll(branchNodes)

        val baseLink = link ?: return nodes
        val cache = linkLookup ?: return nodes
        // Branch links are looked up at this link's end point.
        val tpoint = baseLink.shape.points[baseLink.shape.count - 1]

        val payload = baseLink.branches
        val branchCount = payload.size

        // With no branches, the node is neither added nor removed.
        if (branchCount == 0) {
            return nodes
        } else if (branchCount == 1) {
            // A single successor needs no accumulated score, so only sideOffset and the length
            // thresholds decide whether the chain continues.
            val next = cache.getLinkAt(payload[0].id, tpoint)
            if (null == next) {
                deadEnd = true
                nodes.add(this)
                return nodes
            }
            if (next.shape.count < 2) {
                nodes.add(this)
                return nodes
            }
            deadEnd = false

            // The successor is already on this path. This node is appended only when a node
            // matching it under isSameBranch is already in the list.
            if (linkIds.contains(next.id)) {
                //(!) 회전성 분기
                nodes.indexOfFirst { isSameBranch(this, it) }.let {
                    if (it > -1) {
                        nodes.add(this)
                    }
                }
                return nodes
            }
            // A link of rank below 8 never continues into one of rank 8 or above, and link types
            // 6, 8 and 9 are never followed. In these cases the node is left out of the list.
            if (baseLink.rank < 8 && next.rank >= 8) {
                return nodes
            }
            if (next.type == 6.toByte() || next.type == 8.toByte() || next.type == 9.toByte()) {
                return nodes
            }

            // ah is this link's exit heading. bh and ch are the successor's entry and exit
            // headings.
            val af1 = baseLink.shape
            val aCount = af1.count
            val ap1 = af1.points[aCount - 2]
            val ap2 = af1.points[aCount - 1]
            val ah = GeoUtils.heading(ap1, ap2)

            val bf1 = next.shape
            val bp1 = bf1.points[0]
            val bp2 = bf1.points[1]
            val bh = GeoUtils.heading(bp1, bp2)

            val cf1 = next.shape
            val cCount = cf1.count
            val cp1 = cf1.points[cCount - 2]
            val cp2 = cf1.points[cCount - 1]
            val ch = GeoUtils.heading(cp1, cp2)

            // When angleDiff(ah, bh) is -0.95 or less, the branch is dropped, and this node's
            // equivalent entry is removed instead of the node being kept as a frontier.
            if (GeoUtils.angleDiff(ah, bh) <= -0.95) {
                nodes.indexOfFirst { isSameBranch(this, it) }.let {
                    if (it != -1) {
                        nodes.removeAt(it)
                    }
                }
                return nodes
            }

            // With angleDiff(ah, bh) = 0.8 and angleDiff(ah, ch) = 0.6, aoff is -0.2 and branchA
            // is min(0.8, 0.6) - 1.0 = -0.4. Both are added to this node's totals.
            val aoff = GeoUtils.angleDiff(ah, bh) - 1.0
            val branchLength = length + next.length()
            val branchA = minOf(GeoUtils.angleDiff(ah, bh), GeoUtils.angleDiff(ah, ch)) - 1.0
            val branchSideOffset = sideOffset + branchA
            val branchLateralOffset = lateralOffset + aoff

            // The limit is tested on the length before the next link is added. A node whose length
            // is beyond distanceLimit is simply kept as a frontier.
            if (length <= distanceLimit) {
                // For example, with length 150 and sideOffset -1.0, a branchA of -0.4 gives -1.4.
                // That is not above -1.3, so the branch is rejected.
                val branchOpt1 = (length <= 200 && branchSideOffset > lowThresholdB)
                val branchOpt2 = (length > 200 && branchSideOffset > highThresholdB)
                if (branchOpt1 || branchOpt2) {
                    val bnode = RouteNode(this, next,
                            accumulated, branchSideOffset,
                            branchLateralOffset, branchLength)

                    if (children == null) {
                        children = arrayListOf()
                    }
                    children?.add(bnode)

                    // The chain continues, so this node's entry is replaced by whatever the
                    // child's expansion leaves.
                    nodes.indexOfFirst { isSameBranch(this, it) }.let {
                        if (it != -1) {
                            nodes.removeAt(it)
                        }
                    }
                    return bnode.expandBranches(nodes)
                } else {
                    // A rejected branch whose lateral offset is still above -0.3 is remembered as
                    // an alternate. Either way, this node stays on the frontier.
                    if (branchLateralOffset > -0.3) {
                        val bnode = RouteNode(this, next,
                                accumulated, branchSideOffset,
                                branchLateralOffset, branchLength)

                        if (alternates == null) {
                            alternates = arrayListOf()
                        }
                        alternates?.add(bnode)
                    }
                    nodes.add(this)
                    return nodes
                }
            }
            nodes.add(this)
            return nodes
        }
        else if (branchCount >= 0 && branchCount <= 1) {
            return nodes
        }

        // Counts branches dropped for a sharp turn, so the final check can tell whether the
        // remaining branches all became children.
        var deleteCount = 0

        // Branch ids that are already children are passed over, so a repeated call does not build
        // duplicate subtrees.
        val checks = children?.map { it.link?.id } ?: arrayListOf()
        val preBranch = checks.size != 0

        for (k in 0..branchCount - 1) {
            val bid = payload[k].id
            if (!preBranch || !checks.contains(bid)) {
                val next = cache.getLinkAt(bid, tpoint)
                // A link with fewer than two shape points cannot yield headings and is skipped
                // without marking a dead end.
                if (null == next || next.shape.count < 2) {
                    if (null == next) {
                        deadEnd = true
                    }
                    continue
                }
                deadEnd = false

                // This node is appended for each branch that loops back into its own path.
                if (linkIds.contains(next.id)) {
                    //(!) 회전성 분기
                    nodes.add(this)
                } else {
                    if (baseLink.rank < 8 && next.rank >= 8) {
                        continue
                    }
                    if (next.type == 6.toByte() || next.type == 8.toByte() || next.type == 9.toByte()) {
                        continue
                    }

                    val af1 = baseLink.shape
                    val aCount = af1.count
                    val ap1 = af1.points[aCount - 2]
                    val ap2 = af1.points[aCount - 1]
                    val ah = GeoUtils.heading(ap1, ap2)

                    val bf1 = next.shape
                    val bp1 = bf1.points[0]
                    val bp2 = bf1.points[1]
                    val bh = GeoUtils.heading(bp1, bp2)

                    val cf1 = next.shape
                    val cCount = cf1.count
                    val cp1 = cf1.points[cCount - 2]
                    val cp2 = cf1.points[cCount - 1]
                    val ch = GeoUtils.heading(cp1, cp2)

                    if (GeoUtils.angleDiff(ah, bh) <= -0.95) {
                        ++deleteCount
                        continue
                    }

                    val aoff = GeoUtils.angleDiff(ah, bh) - 1.0
                    val branchLength = length + next.length()
                    val branchA = minOf(GeoUtils.angleDiff(ah, bh), GeoUtils.angleDiff(ah, ch)) - 1.0
                    val branchSideOffset = sideOffset + branchA
                    // Unlike the single-branch case, a fork adds branchA to accumulated. The child
                    // test then also requires the parent's accumulated to be at least
                    // lowThresholdA or highThresholdA.
                    var branchAccumulated = accumulated + branchA
                    val branchLateralOffset = lateralOffset + aoff

                    if (length <= distanceLimit) {
                        val branchOpt1 = (length <= 200 && accumulated >= lowThresholdA && branchAccumulated > lowThresholdB)
                        val branchOpt2 = (length > 200 && accumulated >= highThresholdA && branchAccumulated > highThresholdB)
                        if (branchOpt1 || branchOpt2) {
                            val bnode = RouteNode(this, next,
                                    branchAccumulated, branchSideOffset,
                                    branchLateralOffset, branchLength)

                            if (children == null) {
                                children = arrayListOf()
                            }
                            children?.add(bnode)
                            // Each accepted child's subtree edits the shared list before the next
                            // branch is examined.
                            nodes = bnode.expandBranches(nodes)
                        } else {
                            if (branchLateralOffset > -0.3) {
                                val bnode = RouteNode(this, next,
                                        branchAccumulated, branchSideOffset,
                                        branchLateralOffset, branchLength)

                                if (alternates == null) {
                                    alternates = arrayListOf()
                                }
                                alternates?.add(bnode)
                            }
                        }
                    }
                }
            }
        }

        // For example, with 3 branches, 1 sharp turn and 2 children, 3 - 1 equals 2, so this node
        // is fully covered and its entry is removed. With only 1 child it is kept. Branches
        // skipped for rank, type or a missing link count against full coverage.
        if (children != null) {
            if (branchCount - deleteCount != children!!.size) {
                nodes.add(this)
            } else {
                nodes.indexOfFirst { isSameBranch(this, it) }.let {
                    if (it != -1) {
                        nodes.removeAt(it)
                    }
                }
            }
        } else {
            nodes.add(this)
        }

        return nodes
    }

    // Makes this node the new root: offsets and link ids of all descendants become relative to it.
    fun rebaseSubtree(branchNodes: MutableList<RouteNode>): ArrayList<RouteNode> {
        // Returns a list of this node and its descendants, in breadth-first order, that appeared
        // in branchNodes, when this node has children. Otherwise it returns the unchanged copy of
        // branchNodes.
        val gnodes = arrayListOf<RouteNode>()
        gnodes.addAll(branchNodes)

        val nodes = arrayListOf<RouteNode>()
        // This is the number of ancestor ids ahead of this node in its path. For example, for [A,
        // B, C] it is 2.
        val startCount = if (linkIds.size - 1 > 0) (linkIds.size - 1) else 0
        val overlapLength = length
        val subSideOffset = sideOffset
        val subLength = accumulated
        val subLateralOffset = lateralOffset

        // The old totals are saved above before zeroing, so that exactly these amounts can be
        // subtracted from every descendant.
        accumulated = 0.0
        length = accumulated
        sideOffset = accumulated
        lateralOffset = accumulated

        if (gnodes.contains(this)) {
            nodes.add(this)
        }

        // Puts this node's id at the head of its path, matching the head that descendants get once
        // their first startCount ids are removed.
        linkIds[0] = link?.id ?: 0L
        val rotateNodes = arrayListOf<RouteNode>()

        // Walks the children tree breadth first through a work queue, collecting every alternate
        // found along the way.
        if (null != children) {
            var fchildren = arrayListOf<RouteNode>()
            fchildren.addAll(children!!)
            if (null != alternates) {
                rotateNodes.addAll(alternates!!)
            }
            while (fchildren.size > 0) {
                val child = fchildren.removeFirst()

                if (gnodes.contains(child)) {
                    nodes.add(child)
                }

                child.length -= overlapLength
                child.sideOffset -= subSideOffset
                child.accumulated -= subLength
                child.lateralOffset -= subLateralOffset

                if (child.alternates != null) {
                    rotateNodes.addAll(child.alternates!!)
                }
                // Drops the ancestor prefix. With startCount 2, a child path [A, B, C, D] becomes
                // [C, D].
                for (c in startCount - 1 downTo 0) {
                    child.linkIds.removeAt(c)
                }
                if (child.children != null) {
                    fchildren.addAll(child.children!!)
                }
            }

            // Alternates keep only the part of their path from this node's link onward. If that
            // link is not in their path, they keep all of it. Their own children and alternates
            // are not visited.
            for (r in 0..rotateNodes.size-1) {
                var rr = rotateNodes[r].linkIds.indexOfFirst { it == link?.id }
                if (rr != -1) {
                    for (c in rr - 1 downTo 0) {
                        rotateNodes[r].linkIds.removeAt(c)
                    }
                }

                rotateNodes[r].length -= overlapLength
                rotateNodes[r].sideOffset -= subSideOffset
                rotateNodes[r].accumulated -= subLength
                rotateNodes[r].lateralOffset -= subLateralOffset
            }

            gnodes.clear()
            gnodes.addAll(nodes)
        } else {
            // Without children, only this node's own alternates are shifted.
            if (null != alternates && alternates!!.size > 0) {
                val rotateNodes = alternates!!
                for (r in 0..rotateNodes.size-1) {
                    var rr = rotateNodes[r].linkIds.indexOfFirst { it == link?.id }
                    if (rr != -1) {
                        for (c in rr - 1 downTo 0) {
                            rotateNodes[r].linkIds.removeAt(c)
                        }
                    }

                    rotateNodes[r].length -= overlapLength
                    rotateNodes[r].sideOffset -= subSideOffset
                    rotateNodes[r].accumulated -= subLength
                    rotateNodes[r].lateralOffset -= subLateralOffset
                }
            }
            if (gnodes.contains(this)) {
                nodes.add(this)
            }
        }

        return gnodes
    }

    /**
     * Detaches the node from its parent and zeroes its totals, so it can act as a new root. The
     * rank-based limits are reapplied as in init.
     */
    fun resetState() {
        parent = null
        length = 0.0
        accumulated = 0.0
        sideOffset = 0.0
        lateralOffset = 0.0
        // linkIds always has at least one entry, so index 0 exists. Only the head is replaced.
        linkIds[0] = link?.id ?: 0L

        when (link?.rank) {
            0.toByte() -> {
                distanceLimit = 1200.0
                lowThresholdA = -1.0
                lowThresholdB = -1.3
            }

            1.toByte() -> {
                distanceLimit = 1200.0
            }
        }
    }

    /**
     * Like expandBranches, but it reuses existing children and alternates instead of building
     * fresh nodes, so a tree can be extended in place. Stored alternates are promoted to children
     * when they now pass the child test.
     */
    fun gatherBranches(branchNodes: MutableList<RouteNode>): MutableList<RouteNode> {
        var nodes: MutableList<RouteNode> = arrayListOf()
        nodes.addAll(branchNodes)
        // If this exact node is already in the list, every add below is skipped so it is not
        // listed twice.
        val justInsert = nodes.contains(this)
        var conjunctionTemp = false
        var altNodesIndexAll = -1
        // Captured once at entry, so alternates added during this call do not change the
        // single-branch decisions below.
        if (alternates != null && alternates!!.size > 0) {
            conjunctionTemp = true
        }

        val baseLink = link ?: return nodes
        val cache = linkLookup ?: return nodes
        val tpoint = baseLink.shape.points[baseLink.shape.count - 1]

        val payload = baseLink.branches
        val branchCount = payload.size

        if (branchCount == 0) {
            return nodes
        } else if (branchCount == 1) {
            val next = cache.getLinkAt(payload[0].id, tpoint)
            if (null == next) {
                if (!justInsert) {
                    deadEnd = true
                    nodes.add(this)
                }
                return nodes
            }
            if (next.shape.count < 2) {
                if (!justInsert) {
                    nodes.add(this)
                }
                return nodes
            }
            deadEnd = false

            if (linkIds.contains(next.id)) {
                //(!) 회전성 분기
                if (!justInsert) {
                    nodes.add(this)
                }
                return nodes
            }
            if (baseLink.rank < 8 && next.rank >= 8) {
                return nodes
            }
            if (next.type == 6.toByte() || next.type == 8.toByte() || next.type == 9.toByte()) {
                return nodes
            }

            // If the successor is already a child, expansion continues from the first child rather
            // than recomputing this step.
            val recentChildren = children?.map { it.link?.id ?: 0L } ?: arrayListOf()
            if (recentChildren.contains(next.id)) {
                return children?.first()?.gatherBranches(nodes)!!
            }

            val af1 = baseLink.shape
            val aCount = af1.count
            val ap1 = af1.points[aCount - 2]
            val ap2 = af1.points[aCount - 1]
            val ah = GeoUtils.heading(ap1, ap2)

            val bf1 = next.shape
            val bp1 = bf1.points[0]
            val bp2 = bf1.points[1]
            val bh = GeoUtils.heading(bp1, bp2)

            val cf1 = next.shape
            val cCount = cf1.count
            val cp1 = cf1.points[cCount - 2]
            val cp2 = cf1.points[cCount - 1]
            val ch = GeoUtils.heading(cp1, cp2)

            if (GeoUtils.angleDiff(ah, bh) <= -0.95) {
                nodes.indexOfFirst { isSameBranch(this, it) }.let {
                    if (it != -1) {
                        nodes.removeAt(it)
                    }
                }
            } else {
                val aoff = GeoUtils.angleDiff(ah, bh) - 1.0
                val branchLength = length + next.length()
                val branchA = minOf(GeoUtils.angleDiff(ah, bh), GeoUtils.angleDiff(ah, ch)) - 1.0
                val branchSideOffset = sideOffset + branchA
                val branchLateralOffset = lateralOffset + aoff

                if (length <= distanceLimit) {
                    val branchOpt1 = (length <= 200 && branchSideOffset > lowThresholdB)
                    val branchOpt2 = (length > 200 && branchSideOffset > highThresholdB)
                    if (branchOpt1 || branchOpt2) {
                        // The promoted alternate keeps the offsets it was built with, as adjusted
                        // by any later rebaseSubtree, rather than the values computed just above.
                        val bnode = if (conjunctionTemp == true) {
                            alternates!!.removeFirst()
                        } else {
                            RouteNode(this, next,
                                    accumulated, branchSideOffset,
                                    branchLateralOffset, branchLength)
                        }

                        if (children == null) {
                            children = arrayListOf()
                        }

                        children?.add(bnode)

                        nodes.indexOfFirst { isSameBranch(this, it) }.let {
                            if (it != -1) {
                                nodes.removeAt(it)
                            }
                        }

                        nodes = bnode.gatherBranches(nodes)
                    } else {
                        // A new alternate is recorded only when none existed at entry. A branch at
                        // or below -0.3 clears the alternates that were there.
                        if (branchLateralOffset > -0.3) {
                            if (conjunctionTemp == false) {
                                val bnode = RouteNode(this, next,
                                        accumulated, branchSideOffset,
                                        branchLateralOffset, branchLength)

                                if (alternates == null) {
                                    alternates = arrayListOf()
                                }

                                alternates?.add(bnode)
                            }
                        } else {
                            if (conjunctionTemp == true) {
                                alternates?.clear()
                            }
                        }

                        if (!justInsert) {
                            nodes.add(this)
                        }
                    }
                } else {
                    if (!justInsert) {
                        nodes.add(this)
                    }
                }
            }
            return nodes
        }
        else if (branchCount < 2) {
            return nodes
        }

        var deleteCount = 0

        val checks = children?.map { it.link?.id } ?: arrayListOf()
        val preBranch = checks.size != 0

        val recentChildren = children?.map { it.link?.id ?: 0L } ?: arrayListOf()

        for (k in 0..branchCount - 1) {
            val bid = payload[k].id
            // Branch ids that are already children are passed over here, so their subtrees are
            // left as they are.
            if (!preBranch || !checks.contains(bid)) {
                val next = cache.getLinkAt(bid, tpoint)
                if (null == next || next.shape.count < 2) {
                    if (null == next) {
                        deadEnd = true
                    }
                    continue
                }
                deadEnd = false

                if (linkIds.contains(next.id)) {
                    //(!) 회전성 분기
                    if (!justInsert) {
                        nodes.add(this)
                    }
                } else {
                    if (baseLink.rank < 8 && next.rank >= 8) {
                        continue
                    }

                    if (next.type == 6.toByte() || next.type == 8.toByte() || next.type == 9.toByte()) {
                        continue
                    } else {
                        // When the looked-up link matches an existing child, that child's subtree
                        // is gathered instead of a new node being built.
                        if (recentChildren.contains(next.id)) {
                            nodes = children?.filter { it.link?.id == next.id }?.first()?.gatherBranches(nodes)!!
                            continue
                        }

                        val af1 = baseLink.shape
                        val aCount = af1.count
                        val ap1 = af1.points[aCount - 2]
                        val ap2 = af1.points[aCount - 1]
                        val ah = GeoUtils.heading(ap1, ap2)

                        val bf1 = next.shape
                        val bp1 = bf1.points[0]
                        val bp2 = bf1.points[1]
                        val bh = GeoUtils.heading(bp1, bp2)

                        val cf1 = next.shape
                        val cCount = cf1.count
                        val cp1 = cf1.points[cCount - 2]
                        val cp2 = cf1.points[cCount - 1]
                        val ch = GeoUtils.heading(cp1, cp2)

                        if (GeoUtils.angleDiff(ah, bh) <= -0.95) {
                            ++deleteCount
                            continue
                        }

                        val aoff = GeoUtils.angleDiff(ah, bh) - 1.0
                        val branchLength = length + next.length()
                        val branchA = minOf(GeoUtils.angleDiff(ah, bh), GeoUtils.angleDiff(ah, ch)) - 1.0
                        val branchSideOffset = sideOffset + branchA
                        var branchAccumulated = accumulated + branchA
                        val branchLateralOffset = lateralOffset + aoff

                        if (length <= distanceLimit) {
                            val branchOpt1 = (length <= 200 && accumulated >= lowThresholdA && branchAccumulated > lowThresholdB)
                            val branchOpt2 = (length > 200 && accumulated >= highThresholdA && branchAccumulated > highThresholdB)
                            if (branchOpt1 || branchOpt2) {
                                // An alternate with the same link id is moved into children
                                // instead of being duplicated.
                                altNodesIndexAll = if (alternates != null && alternates!!.size > 0) {
                                    alternates!!.indexOfFirst { it.link?.id == next.id }
                                } else {
                                    -1
                                }

                                val bnode = if (altNodesIndexAll != -1) {
                                    alternates!!.removeAt(altNodesIndexAll)
                                } else {
                                    RouteNode(this, next,
                                            branchAccumulated, branchSideOffset,
                                            branchLateralOffset, branchLength)
                                }

                                if (children == null) {
                                    children = arrayListOf()
                                }

                                children?.add(bnode)

                                nodes = bnode.gatherBranches(nodes)
                            } else {
                                if (branchLateralOffset > -0.3) {
                                    // Alternates are deduplicated by link id, so repeated calls
                                    // add at most one per branch.
                                    val sameAlternates = alternates?.filter { it.link?.id == next.id }?.size ?: 0
                                    if (sameAlternates <= 0) {
                                        val bnode = RouteNode(this, next,
                                                branchAccumulated, branchSideOffset,
                                                branchLateralOffset, branchLength)

                                        if (alternates == null) {
                                            alternates = arrayListOf()
                                        }

                                        alternates?.add(bnode)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This is the same coverage rule as in expandBranches, except that this node is added only
        // when it was not already in the list.
        if (children != null) {
            if (branchCount - deleteCount != children!!.size) {
                if (!justInsert) {
                    nodes.add(this)
                }
            } else {
                nodes.indexOfFirst { isSameBranch(this, it) }.let {
                    if (it != -1) {
                        nodes.removeAt(it)
                    }
                }
            }
        } else {
            if (!justInsert) {
                nodes.add(this)
            }
        }

        return nodes
    }
}
