/*
 * The safety items of a link tile, each after its common header (id, link, code, position):
 * DistanceGuidance, a camera with its speed limit (kind 1); DistanceGuidance2, a camera with its
 * limit and its distance to the link (kind 3); IntersectionGuidance, a caution at an intersection
 * with the same two values (kind 5); SegmentGuidance, a section camera point with its limit, its
 * role and the link groups of the section (kind 7).
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.util.IndexedIntPoint

class DistanceGuidance(id: Int, linkId: Long, code: Short, pos: IndexedIntPoint, br: ByteReader) :
    SafetyData(id, linkId, code.toInt(), pos) {
    val limitSpeed: Short = br.readShort()
    override fun getKind() = 1
}

class DistanceGuidance2(id: Int, linkId: Long, code: Short, pos: IndexedIntPoint, br: ByteReader) :
    SafetyData(id, linkId, code.toInt(), pos) {
    val limitSpeed: Short = br.readShort()
    val distToLink: Int = br.readByte()
    override fun getKind() = 3
}

class IntersectionGuidance(id: Int, linkId: Long, code: Short, pos: IndexedIntPoint, br: ByteReader) :
    SafetyData(id, linkId, code.toInt(), pos) {
    val limitSpeed: Short = br.readShort()
    val distToLink: Int = br.readByte()
    override fun getKind() = 5
}

/** The links of one part of a section: ids of the links, with the part's length in m. */
class LinkIdGroup(val linkIds: ArrayList<Long>, val length: Int)

class LinkGroup(val idGroups: ArrayList<LinkIdGroup>, val groupId: Int)

class SegmentGuidance(id: Int, linkId: Long, code: Short, pos: IndexedIntPoint, br: ByteReader) :
    SafetyData(id, linkId, code.toInt(), pos) {
    val limitSpeed: Short = br.readShort()
    val role: Int = br.readByte()
    val linkGroups: ArrayList<LinkGroup> = ArrayList<LinkGroup>().also { groups ->
        repeat(br.readByte()) {
            val groupId = br.readInt()
            val idGroups = ArrayList<LinkIdGroup>()
            repeat(br.readByte()) {
                val length = br.readInt()
                idGroups.add(LinkIdGroup(ArrayList<Long>().also { ids -> repeat(br.readByte()) { ids.add(br.readLong()) } }, length))
            }
            groups.add(LinkGroup(idGroups, groupId))
        }
    }
    override fun getKind() = 7
}
