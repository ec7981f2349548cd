/*
 * A safety item read with a route's link data: its id, the link it stands on, its safety code and
 * its position; getKind tells which kind of record it came from (1 distance cameras, 3 distance
 * cameras with a link distance, 5 intersections, 6 time-coded sections, 7 segments). The link tree
 * and the section camera observer name it IndexedGuidance and SafetyPoint.
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.common.util.IndexedIntPoint

abstract class SafetyData(var safetyId: Int, var linkId: Long, var code: Int, var location: IndexedIntPoint) {
    val id: Int get() = safetyId

    /** The safety code, as the status rules read it. */
    val safetyType: Int get() = code

    /** The position the item watches, with its heading as the index. */
    val target: IndexedIntPoint get() = location

    abstract fun getKind(): Int

    @get:JvmName("kindValue")
    val kind: Int get() = getKind()

    fun dataType(): Int = getKind()
}

typealias IndexedGuidance = SafetyData
typealias SafetyPoint = SafetyData
