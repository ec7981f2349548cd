/*
 * The link path search's pieces: a node of the search (the link reached, its parent, the distance
 * covered to the link's end, the weighted cost and the priority, or estimate, the open list is
 * sorted by), a search result (the links from start to end and the cost, or none and -1 when the
 * search gave up), the callback that hands a loaded link tile to the waiting search, and a link
 * cache entry (a parsed tile, or null while it loads or when it had no data).
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.route.LinkIndex
import com.brisavik.knsdk.route.NodeLinkInfo
import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Ref

class SearchNode(val parent: SearchNode?, val link: NodeLinkInfo, val distance: Int, val cost: Int, val priority: Int) {
    val estimate: Int get() = priority
    fun node(): NodeLinkInfo = link
}

class SearchResult(val path: List<NodeLinkInfo>?, val cost: Int)

class SearchCallback(
    private val error: Ref.ObjectRef<KNError>,
    private val linkSet: Ref.ObjectRef<LinkIndex>,
    private val latch: Semaphore
) : (KNError?, LinkIndex?) -> Unit {
    override fun invoke(err: KNError?, tile: LinkIndex?) {
        error.element = err
        linkSet.element = tile
        latch.release()
    }
}

class CachedResult(val value: LinkIndex?)
