/*
 * An indoor floor tile of the link server: the floors next to it (reachable by ramps or lifts) and
 * its links. Layout (little-endian, as ByteReader reads): int version (1), int neighbour count and the neighbour floor
 * numbers, int link count, then per link: long id, byte type, short name length and the floor name
 * (UTF-8), short point count and the points (int x, int y), byte next-link count and per next link
 * long id and short turn code.
 * IndoorMetadata is the floor list of the indoor attribute file: int count, then per floor a short
 * name length and the name.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.ByteReader

class RouteDataBytes(aData: ByteArray) : RouteBase(aData) {
    var neighbors: List<Int>? = null

    init {
        val reader = ByteReader(aData)
        if (reader.readInt() == 1) {
            neighbors = List(reader.readInt()) { reader.readInt() }
            val map = LinkedHashMap<String, NodeLinkInfo>()
            repeat(reader.readInt()) {
                val id = reader.readLong()
                val type = reader.readByte()
                val floorName = reader.readString(reader.readShort().toInt())
                val shape = LinkShape(reader.readShort().toInt())
                for (p in shape.array) {
                    p.x = reader.readInt()
                    p.y = reader.readInt()
                }
                val next = ArrayList<LinkInfo>()
                repeat(reader.readByte()) { next.add(LinkInfo(reader.readLong(), reader.readShort())) }
                map[id.toString()] = IndoorLink(id, type, floorName, shape, next)
            }
            linkMap = map
        }
    }
}

class IndoorMetadata(aData: ByteArray) {
    val floorNames: List<String> = ByteReader(aData).let { r -> List(r.readInt()) { r.readString(r.readShort().toInt()) } }
}
