/*
 * Base safety-guide item tied to a route location, with a passed flag updated from distance checks
 * and equality tests against other items and raw safety data.
 */
package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.sectioncamera.SafetyData

open class KNSafety(val location: KNLocation, val code: KNSafetyCode, val safetyId: Int) {

    var passed: Boolean = false
        internal set
    internal var onStraightWay : Boolean = true

    /**
     * Passed only when the given distance is strictly beyond the item, so at an equal distance it
     * still counts as ahead; each call overwrites the flag.
     */
    fun checkPassedWithDistFromS(aDistFromS: Int) {
        this.passed = aDistFromS > this.location.distFromS
    }

    fun isOnStraightWay(): Boolean {
        return onStraightWay
    }

    fun isSameToSafety(aSafety: KNSafety?): Boolean {
        if (aSafety == null) return false
        // Both coordinates negative marks an unfilled position, and such an item never matches
        // anything, not even itself.
        val passedUnfilled = (location.pos.x.toInt() < 0 && location.pos.y.toInt() < 0)
        if (this.code == aSafety.code && GeoUtils.isSamePos(this.location.pos, aSafety.location.pos) && this.location.distFromS == aSafety.location.distFromS && !passedUnfilled) return true
        return false
    }

    internal fun isSameToSafetyData(aSafetyData: SafetyData): Boolean {
        // Compares the code and the truncated x and y only; distance from start is not checked.
        if (this.code.value == aSafetyData.code && this.location.pos.x.toInt() == aSafetyData.location.pos.x && this.location.pos.y.toInt() == aSafetyData.location.pos.y) return true
        return false
    }


    /**
     * Returns Caution unless a subclass overrides it.
     */
    open fun safetyType(): KNSafetyType {
        return KNSafetyType.KNSafetyType_Caution
    }
}
