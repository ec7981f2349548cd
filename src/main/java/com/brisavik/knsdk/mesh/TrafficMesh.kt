/*
 * A decoded traffic mesh: the links of the tile with their traffic colours, the bytes that came
 * with them, and when the traffic states expire.
 */
package com.brisavik.knsdk.mesh

import com.brisavik.knsdk.common.util.MBR
import java.util.Calendar

class TrafficMesh(bounds: MBR? = null) : MeshTile(bounds) {
    /** One link: its type (traffic state), index range in the line, offsets and ids. */
    class LinkItem(
        val type: Int,
        val startIndex: Int,
        val endIndex: Int,
        val startOffset: Int,
        val endOffset: Int,
        val linkId: Int,
        val nodeId: Int
    )

    var linkItems: ArrayList<LinkItem> = ArrayList()
    var extraData: ByteArray? = null
    var expiresAt: Calendar? = null

    fun isExpired(time: Calendar): Boolean = expiresAt?.before(time) ?: false
}
