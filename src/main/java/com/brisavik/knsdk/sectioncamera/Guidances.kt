/*
 * The safety items of a link tile, each after its common header (id, link, code, position):
 * DistanceGuidance, a camera with its speed limit (kind 1); DistanceGuidance2, a camera with its
 * limit and its distance to the link (kind 3); IntersectionGuidance, a caution at an intersection
 * with the same two values (kind 5); SegmentGuidance, a section camera point with its limit, its
 * role and the link groups of the section (kind 7), which a section camera record saves.
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.common.protocol.KNSerializable
import com.brisavik.knsdk.common.util.IndexedIntPoint
import com.brisavik.knsdk.common.util.IntPoint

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

/** The links of one path of a section (its link ids, in driving order) and the path's length in m. */
class LinkIdGroup(val linkIds: ArrayList<Long>, val length: Int)

typealias SectionPath = LinkIdGroup

/** One camera group of a section: the camera's id and the paths that lead to it. */
class LinkGroup(val paths: ArrayList<LinkIdGroup>, val id: Int)

/**
 * A section camera point: its limit, its role and the link groups of the section. It is also a
 * saved record's section (serialize / deSerialize, all values as ints and longs).
 */
class SegmentGuidance(id: Int, linkId: Long, code: Short, pos: IndexedIntPoint, br: ByteReader?) :
    SafetyData(id, linkId, code.toInt(), pos), KNSerializable {
    constructor() : this(0, 0L, 0, IndexedIntPoint(0, IntPoint(0, 0)), null)

    var speedLimit: Int = br?.readShort()?.toInt() ?: 0
    var role: Int = br?.readByte() ?: 0
    var groups: ArrayList<LinkGroup> = ArrayList<LinkGroup>().also { groups ->
        if (br != null) repeat(br.readByte()) {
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

    override fun serialize(aBw: ByteWriter) {
        aBw.writeInt(safetyId); aBw.writeLong(linkId); aBw.writeInt(code)
        aBw.writeInt(location.idx.toInt()); aBw.writeInt(location.pos.x); aBw.writeInt(location.pos.y)
        aBw.writeInt(speedLimit); aBw.writeInt(role); aBw.writeInt(groups.size)
        for (group in groups) {
            aBw.writeInt(group.id); aBw.writeInt(group.paths.size)
            for (path in group.paths) {
                aBw.writeInt(path.length); aBw.writeInt(path.linkIds.size)
                path.linkIds.forEach { aBw.writeLong(it) }
            }
        }
    }

    override fun deSerialize(aBr: ByteReader): Boolean {
        safetyId = aBr.readInt(); linkId = aBr.readLong(); code = aBr.readInt()
        location = IndexedIntPoint(aBr.readInt().toShort(), IntPoint(aBr.readInt(), aBr.readInt()))
        speedLimit = aBr.readInt(); role = aBr.readInt()
        groups = ArrayList()
        repeat(aBr.readInt()) {
            val groupId = aBr.readInt()
            val paths = ArrayList<LinkIdGroup>()
            repeat(aBr.readInt()) {
                val length = aBr.readInt()
                paths.add(LinkIdGroup(ArrayList<Long>().also { ids -> repeat(aBr.readInt()) { ids.add(aBr.readLong()) } }, length))
            }
            groups.add(LinkGroup(paths, groupId))
        }
        return true
    }
}
