/*
 * Decodes a version-1 binary route buffer into directed route links keyed by link id, plus a flat
 * list of safety guidance records, and attaches each guidance to the link whose id it names. The
 * init block runs parseRoutes right after the RouteBase constructor, so the results land in the
 * inherited linkMap and safeties fields. Parsing moves through one ByteReader strictly in order.
 * Every branch, including those whose data is thrown away, must consume exactly its record's bytes
 * so the next record starts at the right offset. For any other version parseRoutes assigns
 * nothing.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.category.toBoolean
import com.brisavik.knsdk.common.util.IndexedIntPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.sectioncamera.DistanceGuidance
import com.brisavik.knsdk.sectioncamera.DistanceGuidance2
import com.brisavik.knsdk.sectioncamera.IntersectionGuidance
import com.brisavik.knsdk.sectioncamera.LinkGroup
import com.brisavik.knsdk.sectioncamera.LinkIdGroup
import com.brisavik.knsdk.sectioncamera.RuleGroup
import com.brisavik.knsdk.sectioncamera.SafetyData
import com.brisavik.knsdk.sectioncamera.SegmentGuidance
import com.brisavik.knsdk.sectioncamera.TimeCodedSafetySection
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

class RouteParser constructor(aData : ByteArray) : RouteBase(aData) {
    init {
        parseRoutes(aData)
    }

    /**
     * Reads the version, then the link count and link records, then the safety record count and
     * safety records. Links are first collected in a local LinkedHashMap so guidance parsed later
     * can be attached by id, and both finished collections are published only at the end.
     */
    fun parseRoutes(aData: ByteArray) {
        val reader = ByteReader(aData)

        val version = reader.readInt()
        if (version == 1) {

            val tempLinkMap = LinkedHashMap<String, NodeLinkInfo>()

            // Each link record carries a forward id (id0) and a reverse id (id1) that share one
            // geometry. A negative id means that direction is absent, but its count bytes are
            // still present and must be skipped.
            var linkCount = reader.readInt();
            for (i in 0.until(linkCount)) {
                var id0 = reader.readLong()
                var id1 = reader.readLong()
                var nid0 = reader.readLong()
                var nid1 = reader.readLong()

                var cat = reader.readByte()
                // Only the last decimal digit of cost and fare is kept, so a raw byte of 23
                // becomes 3; Byte % Int yields an Int, hence the toByte.
                var cost = (reader.readByte() % 10).toByte()
                var fare = (reader.readByte() % 10).toByte()
                var time = reader.readByte()
                var length = reader.readByte()
                var renderType = reader.readByte() % 10;
                var bVisible = reader.readByte().toBoolean();

                // 경로 좌표 개수와 실제 좌표를 읽어 온다.
                var pointCount = reader.readShort()
                // Placeholder points are added first so the reads below can assign by index.
                var vertexes: ArrayList<IntPoint> = ArrayList(pointCount.toInt())
                for (k in 0.until(pointCount)) {
                    vertexes.add(IntPoint(0, 0))
                }

                var distances: DoubleArray = DoubleArray(pointCount.toInt())
                // The first point is read outside the loop, so a record must hold at least one
                // point; that point also seeds both corners of the MBR.
                vertexes[0].x = reader.readInt();
                vertexes[0].y = reader.readInt();

                var mbr: MBR =
                    MBR(IntPoint(vertexes[0].x, vertexes[0].y), IntPoint(vertexes[0].x, vertexes[0].y))

                // 좌표를 읽으며 좌표간 거리와 MBR을 계산한다.
                distances[0] = 0.0
                for (m in 1.until(pointCount.toInt())) {
                    vertexes[m].x = reader.readInt()
                    vertexes[m].y = reader.readInt()
                    // distances[m] is the length of the segment ending at point m, with
                    // distances[0] fixed at zero; both directions build their cumulative distances
                    // from this one array.
                    distances[m] = GeoUtils.distance(vertexes[m-1].x, vertexes[m-1].y, vertexes[m].x, vertexes[m].y)
                    mbr.min.x = min(mbr.min.x, vertexes[m].x)
                    mbr.min.y = min(mbr.min.y, vertexes[m].y)
                    mbr.max.x = max(mbr.max.x, vertexes[m].x)
                    mbr.max.y = max(mbr.max.y, vertexes[m].y)
                }

                var bA: NodeLinkInfo? = null;
                // 정방향 링크가 존재한다.
                if (id0 >= 0) {

                    // 그룹 정보를 읽고, 좌표와 누적 거리로 링크를 만든다.
                    var groupCount: Short = reader.readByte().toShort()
                    var groups: ArrayList<LinkInfo> = ArrayList<LinkInfo>();
                    for (k in 0.until(groupCount)) {
                        // This id0 shadows the link id only inside the loop, so the RouteLink
                        // below still receives the outer link id.
                        var id0 = reader.readLong()
                        var height = reader.readShort()
                        groups.add( LinkInfo(id0, height) )
                    }

                    var itemGeo = GeoUtils.newObjectArray(pointCount.toInt())
                    var distance: ArrayList<Int> = ArrayList<Int>(pointCount.toInt())
                    for (i in 0.until(pointCount.toInt())) {
                        distance.add(0)
                    }
                    var distance1: MutableList<Int> = distance.toMutableList()

                    var x: Double = 0.0
                    for(p in 0.until(pointCount.toInt())) {
                        // Points are stored by reference, so the forward and reverse links share
                        // the same IntPoint objects and the same mbr instance.
                        itemGeo.array[p] = vertexes[p]
                        x += distances[p]
                        // Rounding the running sum rather than each segment keeps error from
                        // accumulating: segments of 10.4 and 20.3 give distances [0, 10.4, 20.3]
                        // and cumulative values [0, 10, 31].
                        distance1[p] = round(x).toInt()
                    }

                    bA = RouteLink(id0, itemGeo, distance1, groups, mbr, nid0, cat, cost, fare, time, length);
                }
                else {
                    // 데이터 길이만큼 스킵한다.
                    var recordSize = reader.readByte();
                    // An absent forward direction still carries a group count byte; count*10
                    // matches one long id plus one short height per group.
                    reader.skip(recordSize * 10)
                }

                // 역방향 링크가 있다.
                var bB: NodeLinkInfo? = null;
                if (id1 >= 0) {                    // 그룹 정보를 읽고, 뒤집은 좌표와 누적 거리로 링크를 만든다.
                    var groupCount: Short = reader.readByte().toShort()
                    var groups: ArrayList<LinkInfo> = ArrayList<LinkInfo>();
                    for (k in 0.until(groupCount)) {
                        var id1 = reader.readLong()
                        var height = reader.readShort()
                        groups.add( LinkInfo(id1, height))
                    }

                    // 좌표를 뒤집어 넣는다.
                    var itemGeo = GeoUtils.newObjectArray(pointCount.toInt())
                    var distance: ArrayList<Int> = ArrayList<Int>(pointCount.toInt())
                    for (i in 0.until(pointCount.toInt())) {
                        distance.add(0)
                    }
                    var distance1: MutableList<Int> = distance.toMutableList()
                    var y: Double = 0.0
                    for(p in 0.until(pointCount.toInt())) {
                        // With the same example, the reversed points come out as C, B, A with
                        // distances [0, 20, 31]. The value is written before adding distances[r]
                        // because distances[r] is the segment from r-1 to r, which is walked only
                        // on the next step.
                        var r: Int = pointCount.toInt() - 1 - p
                        itemGeo.array[p] = vertexes[r]
                        distance1[p] = round(y).toInt()
                        y += distances[r]
                    }

                    bB = RouteLink(id1, itemGeo, distance1, groups, mbr, nid1, cat, cost, fare, time, length);
                }
                else {
                    var recordSize = reader.readByte();
                    reader.skip(recordSize * 10)
                }

                // 정방향 안전운전 ID 정보가 있는 경우, 처리 한다.
                if (id0 >= 0) {
                    // The safety id lists for both directions follow both group sections: a count
                    // byte, then that many 4-byte ints, which is why an absent direction skips
                    // count*4 bytes.
                    var speeds = reader.readByte();
                    if (speeds.toInt() > 0 ) {
                        var ids = ArrayList<Int>()
                        for(k in 0.until(speeds.toInt())) {
                            ids.add(reader.readInt())
                        }

                        // bA is always set when id0 >= 0, and safetyIds is created on first use so
                        // existing ids are appended to, not replaced.
                        if (bA != null) {
                            if (bA.safetyIds == null) {
                                bA.safetyIds = ArrayList()
                            }
                            bA.safetyIds?.addAll(ids)
                        }
                    }
                }
                else {
                    var recordSize = reader.readByte();
                    reader.skip(recordSize * 4)
                }

                // 역방향 안전운전 ID 정보가 있는 경우 처리 한다.
                if (id1 >= 0) {
                    var speeds = reader.readByte();
                    if (speeds.toInt() > 0 ) {
                        var ids = ArrayList<Int>()
                        for(k in 0.until(speeds.toInt())) {
                            ids.add(reader.readInt())
                        }

                        if (bB != null) {
                            if (bB.safetyIds == null) {
                                bB.safetyIds = ArrayList()
                            }
                            bB.safetyIds?.addAll(ids)
                        }
                    }
                }
                else {
                    // 레코드 길이
                    var recordSize = reader.readByte();
                    reader.skip(recordSize * 4)
                }

                if (bA != null) {
                    // Keys are decimal strings of the ids. A repeated id replaces the earlier link
                    // but keeps its original position, and if id0 equals id1 the reverse link
                    // wins.
                    tempLinkMap[id0.toString()] = bA
                }

                if (bB != null) {
                    tempLinkMap[id1.toString()] = bB
                }
            }

            // 안전운전 정보를 읽는다.
            var safeSectionList = ArrayList<SafetyData>();
            // Each safety record starts with length, linkId, tag, type, reference and an x/y
            // point; the tag picks the decoder for the rest.
            var secCount = reader.readInt();
            for (i in 0 until secCount) {
                var length = reader.readInt();
                var linkId = reader.readLong();
                var tag = reader.readByte();
                var type: Short = reader.readShort();
                var reference = reader.readShort()
                var x = reader.readInt()
                var y = reader.readInt()
                var xy = IntPoint(x, y)

                var werew: IndexedIntPoint = IndexedIntPoint(reference, xy);
                var aGuide: SafetyData? = null;
                when(tag) {
                    1->{
                        var deprecationType = setOf<Short>(31, 32, 98, 99, 104);
                        // Only the listed type codes become guidance, and type 25 is stored as 11
                        // before construction.
                        if (type in deprecationType || type in 0..6 || type in 10..18 || type in 20..25) {
                            if (type == 25.toShort()) {
                                type = 11;
                            }
                            aGuide = DistanceGuidance(length, linkId, type, werew, reader);
                        } else {
                            // 레코드를 읽어 넘기기 위해서만 생성한다.
                            DistanceGuidance(length, linkId, type, werew, reader);
                            aGuide = null;
                        }
                    }

                    2->{
                        // A tag 2 body is a single byte and is skipped.
                        reader.skip(1)
                    }

                    3->{
                        when(type.toInt()) {
                            80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 94, 95, 97, 100, 101, 102, 103 -> aGuide = DistanceGuidance2(length, linkId, type, werew, reader);
                            else -> {
                                aGuide = null
                                var t: Short = reader.readShort();
                                var w = reader.readByte();
                            }
                        }
                    }

                    4->{
                        // A tag 4 body is two 2-byte fields, a count byte, and then count 10-byte
                        // entries, all discarded.
                        reader.skip(2)

                        reader.skip(2)

                        var widthLimitedlinkCount = reader.readByte();
                        reader.skip(widthLimitedlinkCount * 10)
                    }

                    5->{
                        if (type == 28.toShort() || type == 29.toShort()) {
                            // Only types 28 and 29 are kept; other tag 5 types are constructed
                            // only to consume their bytes.
                            aGuide = IntersectionGuidance(length, linkId, type, werew, reader);
                        } else {
                            // 레코드를 읽어 넘기기 위해서만 생성한다.
                            IntersectionGuidance(length, linkId, type, werew, reader);
                            aGuide = null;
                        }
                    }

                    6->{
                        var filterType = setOf<Short>(82, 86, 89, 100, 102, 103);
                        if (type in filterType) {
                            // This constructor takes the type as an Int, unlike the other guidance
                            // classes.
                            aGuide = TimeCodedSafetySection(length, linkId, type.toInt(), werew, reader);
                        } else {
                            // Non-matching tag 6 records are consumed field by field: a short, a
                            // count byte, then count RuleGroups that each read their own bytes.
                            var t: Short = reader.readShort();
                            var count = reader.readByte();
                            if (count > 0) {
                                var groups: ArrayList<RuleGroup> = ArrayList<RuleGroup>();
                                for (k in 0.until(count)) {
                                    groups.add(RuleGroup(reader));
                                }
                            }
                            aGuide = null;
                        }
                    }

                    7->{
                        var filterType = setOf<Short>(92, 93, 105, 106);
                        if (type in filterType) {
                            aGuide = SegmentGuidance(length, linkId, type, werew, reader);
                        } else {
                            // Non-matching tag 7 records are read only to advance the reader. The
                            // layout is a short, a byte, and a group count. Each group holds an
                            // int and an entry count, and each entry holds an int, a count byte
                            // and that many longs. The groups built here are discarded.
                            var a = reader.readShort();
                            var b = reader.readByte();
                            var c = reader.readByte();
                            var groups: ArrayList<LinkGroup> = ArrayList<LinkGroup>();
                            if (c.toInt() > 0) {
                                for (j in 0.until(c.toInt())) {
                                    var g = reader.readInt()
                                    var r = reader.readByte()

                                    var infos = ArrayList<LinkIdGroup>()
                                    if (r.toInt() > 0) {
                                        for (k in 0.until(r.toInt())) {
                                            var e1 = reader.readInt()
                                            var e2 = reader.readByte()

                                            var ids = ArrayList<Long>();
                                            if (e2.toInt() > 0) {
                                                for (m in 0.until(e2.toInt())) {
                                                    ids.add(reader.readLong())
                                                }
                                            }

                                            infos.add(LinkIdGroup(ids, e1))
                                        }
                                    }

                                    groups.add(LinkGroup(infos, g))
                                }
                            }
                            ArrayList<LinkGroup>().addAll(groups);
                            aGuide = null;
                        }
                    }

                    else-> aGuide = null
                }

                // Other tags produce no guidance and read no further bytes.
                if (aGuide != null) {
                    var id = aGuide.linkId.toString()
                    // The lookup uses the same decimal string key as the link map. The cast holds
                    // because every value put into tempLinkMap is a RouteLink. A guidance whose
                    // link is not in the map is still kept in the flat list.
                    var nodeLink = tempLinkMap[id] as RouteLink?;
                    if (nodeLink != null) {
                        if (nodeLink.safeties == null) {
                            nodeLink.safeties = ArrayList()
                        }
                        nodeLink.safeties?.add(aGuide)
                    }

                    safeSectionList.add(aGuide)
                }
            }

            // toMap copies into a read-only map that keeps insertion order.
            this.linkMap = tempLinkMap.toMap()

            // The inherited list is replaced with a new one rather than appended to.
            this.safeties = ArrayList();
            this.safeties.addAll(safeSectionList)
        }
    }
}
