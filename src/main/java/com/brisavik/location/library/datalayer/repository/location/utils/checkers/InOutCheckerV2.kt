/*
 * Classifies each incoming location as indoor, outdoor or one of the two transition states
 * (OUT_TO_IN, IN_TO_OUT) by combining recent GPS fixes with "indoor" provider fixes. checkInOut is
 * the single entry point: it filters and buffers the fix, derives a per-fix candidateStatus,
 * records it in statusBuffer, and hands it to the decisionLogicWhen* handler that matches
 * currentStatus. That handler may move currentStatus and stamp previousStatus and
 * statusChangeTime. updateLastLoc then picks the indoor location to expose and tags its parking
 * zone. setIndoorRegions must supply entrances and zones first, or entrance and zone lookups find
 * nothing.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.checkers

import android.location.LocationManager
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMLocation.KMInOutStatus
import com.brisavik.location.library.datalayer.repository.location.model.KMLocation2D
import com.brisavik.location.library.datalayer.repository.location.utils.buffers.InOutStatusBuffer
import com.brisavik.location.library.datalayer.repository.location.utils.buffers.LocationsBuffer
import com.brisavik.location.library.datalayer.repository.location.utils.extension.KNKATEC
import com.brisavik.location.library.datalayer.repository.location.utils.extension.PointD
import com.brisavik.location.library.datalayer.repository.location.utils.extension.PolygonDetector
import com.brisavik.location.library.datalayer.repository.remote.model.Entrance
import com.brisavik.location.library.datalayer.repository.remote.model.IndoorRegions
import com.brisavik.location.library.datalayer.repository.remote.model.IndoorZone
import kotlin.math.abs

class InOutCheckerV2 {

    /**
     * An indoor fix counts as settled once the first indoor sample is older than this; a GPS fix
     * older than this at the time of an indoor fix makes the candidate INDOOR.
     */
    val firstLocTimeoutMs = 3 * 1000
    /**
     * Largest GPS accuracy value that can still produce an OUTDOOR candidate: the worst of the
     * last three fixes on a GPS update, or the last GPS fix on an indoor update.
     */
    val goodAccuracyLimit = 25
    /**
     * GPS fixes with an accuracy value above this are never buffered, so they take no part in any
     * decision.
     */
    val maxGpsAccuracy = 45
    /**
     * Used only in decisionLogicWhenOutDoor: GPS this good, with at least four entries from
     * getGpsOnlyOnTime, keeps the state OUTDOOR against an UNKNOWN candidate.
     */
    val maxOutdoorAccuracy = 15
    /**
     * Shortest time in OUT_TO_IN before the near-entrance test can confirm INDOOR.
     */
    val outToInTimeoutMs = 15 * 1000
    /**
     * Shortest time in OUT_TO_IN before a moving indoor fix with phase of at least 3 can confirm
     * INDOOR.
     */
    val indoorRecheckMs = 30 * 1000
    /**
     * After this long in OUT_TO_IN, an INDOOR candidate confirms INDOOR with no further test.
     */
    val outToInHoldMs = 45 * 1000
    /**
     * Radius passed to indoorBuffer.getNearLocList around the chosen entrance's x/y during the
     * OUT_TO_IN check.
     */
    val nearEntranceRadius = 10
    /**
     * Grace period after a status change that came from IN_TO_OUT: lastIndoorLoc is not refreshed
     * from the buffer, and an UNKNOWN candidate returns to IN_TO_OUT.
     */
    val inToOutHoldMs = 30 * 1000
    /**
     * getLastLocIndoor drops lastIndoorLoc once it is older than this.
     */
    val indoorLocMaxAgeMs = 30 * 1000

    /**
     * The GPS and indoor buffers are refreshed against each fix's measurement time before anything
     * is added. statusBuffer holds (time, provider, candidate) triples that the handlers read
     * through getRecentList(3).
     */
    val gpsBuffer = LocationsBuffer(5000)
    val indoorBuffer = LocationsBuffer(5000)
    val statusBuffer = InOutStatusBuffer(5000)

    /**
     * candidateStatus is the verdict on the latest fix alone. currentStatus is the committed state
     * that the handlers move. previousStatus is the state held just before the last stamped
     * change.
     */
    var candidateStatus = KMInOutStatus.UNKNOWN
    var currentStatus = KMInOutStatus.UNKNOWN
    var previousStatus = KMInOutStatus.UNKNOWN
    /**
     * Set only when a handler or setOutdoorIfNot records a transition; statusHoldMs and
     * inToOutHoldMs are measured from it.
     */
    var statusChangeTime : Long = 0

    /**
     * Time OUT_TO_IN was entered or last re-stamped; -1 means unset, and the indoor-based
     * OUT_TO_IN checks require it to be positive.
     */
    var outToInTime : Long = -1
    var lastIndoorLoc: KMLocation? = null
    var lastBearing = -370f // value causing explicit recalculation of bearing
    /**
     * Paired with lastBearing: an indoor bearing change within 2000 ms of this time is suppressed.
     */
    var lastBearingTime: Long = 0
    /**
     * An entrance whose x is 0.0 is treated as "no entrance found" throughout; findEntrance
     * replaces this value only with a nonzero-x result.
     */
    var nearestEntrance = com.brisavik.location.library.datalayer.repository.remote.model.Entrance()

    /**
     * 0 means no fix processed yet, so initIfTooOld skips its reset.
     */
    var lastMeasurementTime: Long = 0
    /**
     * Both lists stay null until setIndoorRegions supplies them; the entrance and zone searches
     * then do nothing.
     */
    var entrances: ArrayList<Entrance>? = null
    var indoorZones: ArrayList<IndoorZone>? = null


    /**
     * Resets the state machine when more than resetTimeoutMs (60 s) separates this fix from the
     * last one, in either direction because of abs. For example, last at 10 000 and current at 75
     * 000 gives 65 000 > 60 000, so everything returns to UNKNOWN. The buffers, nearestEntrance,
     * entrances and zones are kept.
     */
    fun initIfTooOld(currTime: Long)
    {
        if (lastMeasurementTime > 0 && abs(currTime - lastMeasurementTime) > resetTimeoutMs)
        {
            currentStatus = KMInOutStatus.UNKNOWN
            candidateStatus = currentStatus
            lastMeasurementTime = 0
            previousStatus = currentStatus
            statusChangeTime = 0
            outToInTime = -1
            lastIndoorLoc = null
            lastBearing = -370f
            lastBearingTime = 0
        }

    }

    /**
     * Processes one fix and returns true only when the fix carries isIndoor == true and
     * currentStatus ends up INDOOR. Fixes that are neither GPS nor flagged indoor skip the state
     * machine entirely, and fixes from other providers that are not "indoor" return false before
     * any state changes.
     */
    fun checkInOut(loc: KMLocation): Boolean
    {
        val preCheckRet = preCheckIndoorValidity(loc)
        if (preCheckRet == true || loc.provider == LocationManager.GPS_PROVIDER) {
            val currentLocTime = loc.measurementUpdateSystemTime
            val measureTime = loc.measurementUpdateSystemTime
            gpsBuffer.refreshDataBuffer(measureTime)
            indoorBuffer.refreshDataBuffer(measureTime)
            if (indoorBuffer.size() == 0)
                indoorBuffer.initLocTime = 0

            var addedToBuffer = false
            if (loc.provider == LocationManager.GPS_PROVIDER) {
                // A GPS fix is rejected when it has a negative speed accuracy, a negative bearing
                // accuracy with accuracy over 15, or accuracy over 45. For example, accuracy 20
                // with bearing accuracy -1 is dropped, while accuracy 12 with bearing accuracy -1
                // is kept.
                if (loc.speedAccuracyMetersPerSecond < 0
                    || (loc.bearingAccuracyDegrees < 0 && loc.accuracy > 15)
                    || loc.accuracy > maxGpsAccuracy
                ) {
                    // too bad
                } else {
                    gpsBuffer.addToBuffer(loc)
                    addedToBuffer = true
                }
            } else if (loc.provider == "indoor") {
                if (indoorBuffer.size() == 0)
                    indoorBuffer.initLocTime = measureTime

                // Bearing smoothing for the buffered indoor sample. A bearing that differs from
                // lastBearing by more than 0.01 within 2000 ms of lastBearingTime is replaced by
                // lastBearing. Otherwise the new bearing becomes the reference. For example,
                // reference 90 at t=1000: 120 at t=2500 is stored as 90, while 120 at t=3200
                // becomes the new reference. The -370 start value always differs, so the first
                // bearing is adopted.
                val modifiedLoc = KMLocation(loc)
                val bearDiff = abs(lastBearing - modifiedLoc.bearing)
                val bearTime = modifiedLoc.time - lastBearingTime
                if (bearDiff > 0.01) {
                    if (bearTime < 2000) {
                        modifiedLoc.bearing = lastBearing
                    } else {
                        lastBearing = modifiedLoc.bearing
                        lastBearingTime = modifiedLoc.time
                    }
                }
                indoorBuffer.addToBuffer(modifiedLoc)
                addedToBuffer = true
            }

            // Nothing was buffered, so the fix leaves all state untouched and the caller gets
            // false.
            if (!addedToBuffer)
                return false

            // update nearest entrance
            if (loc.provider == LocationManager.GPS_PROVIDER && currentStatus == KMInOutStatus.OUTDOOR) {
                findEntrance(loc)
            }


            // The reset runs after buffering, so a fix that arrives after a long gap is still
            // stored before the state is cleared.
            initIfTooOld(currentLocTime)
            val currTime = loc.measurementUpdateSystemTime
            // keeps the previous candidate when no branch below decides
            var _candidateStatus: KMInOutStatus = candidateStatus

            if (loc.provider == LocationManager.GPS_PROVIDER) {
                if (loc.speedAccuracyMetersPerSecond < 0 ||
                    (loc.bearingAccuracyDegrees < 0 && loc.accuracy > 15)
                ) {
                    // too bad
                } else {
                    if (currentStatus == KMInOutStatus.OUT_TO_IN
                        && (indoorBuffer.size() >= minIndoorCount || gpsBuffer.getGpsOnlyOnTime().size < 4)
                    ) {
                        _candidateStatus = KMInOutStatus.UNKNOWN
                    } else {
                        // OUTDOOR needs at least 3 buffered fixes, the worst of the last three at
                        // most 25, and a healthy buffer. For example, accuracies 8, 12 and 30 give
                        // UNKNOWN.
                        val maxAccuVal = gpsBuffer.getMaxAccuracyLastThreeGps()

                        if (gpsBuffer.size() < 3
                            || (maxAccuVal > goodAccuracyLimit)
                            || !gpsBuffer.isGpsBufferHealthy()
                        ) {
                            _candidateStatus = KMInOutStatus.UNKNOWN
                        } else {
                            if (currentStatus == KMInOutStatus.OUT_TO_IN)
                                _candidateStatus = KMInOutStatus.UNKNOWN
                            else
                                _candidateStatus = KMInOutStatus.OUTDOOR
                        }
                    }
                }
            } else if (loc.provider == "indoor") {
                // No GPS in the buffer. INDOOR needs at least 2 indoor samples, the first more
                // than 3 s old, and more than 50 s since the last status change, or a state
                // already INDOOR or OUT_TO_IN. For example, statusChangeTime 0 with samples at
                // 1000 and 5000 yields INDOOR at 5000.
                if (gpsBuffer.size() == 0) {
                    if (indoorBuffer.size() >= 2 && currTime - indoorBuffer.timeOfFirst > firstLocTimeoutMs
                        && currTime - statusChangeTime > statusHoldMs
                    ) {
                        _candidateStatus = KMInOutStatus.INDOOR
                    } else if (currentStatus == KMInOutStatus.INDOOR
                        || currentStatus == KMInOutStatus.OUT_TO_IN
                    ) {
                        _candidateStatus = KMInOutStatus.INDOOR
                    } else {
                        _candidateStatus = KMInOutStatus.UNKNOWN
                    }
                } else {
                    // When getLastLoc returns null, the candidate keeps its previous value.
                    val lastGpsLoc = gpsBuffer.getLastLoc()
                    if (lastGpsLoc != null) {
                        // GPS that has gone quiet for more than 3 s while indoor fixes keep
                        // arriving makes the candidate INDOOR.
                        if (currTime - lastGpsLoc.measurementUpdateSystemTime > firstLocTimeoutMs) {
                            _candidateStatus = KMInOutStatus.INDOOR
                        }
                        else if ((currentStatus == KMInOutStatus.OUTDOOR
                                         && currTime - statusChangeTime > statusHoldMs)
                            || currentStatus == KMInOutStatus.OUT_TO_IN
                        ) {
                            // Once settled OUTDOOR for more than 50 s, or in OUT_TO_IN, plentiful
                            // indoor samples with thin GPS make the candidate UNKNOWN rather than
                            // OUTDOOR.
                            if (indoorBuffer.size() >= minIndoorCount
                                && (gpsBuffer.size() < 4
                                        || gpsBuffer.getGpsOnlyOnTime().size < 4)
                            ) {
                                _candidateStatus = KMInOutStatus.UNKNOWN
                            } else {
                                if (lastGpsLoc.accuracy > goodAccuracyLimit)
                                {
                                    _candidateStatus = KMInOutStatus.UNKNOWN
                                }
                                else
                                    _candidateStatus = KMInOutStatus.OUTDOOR
                            }
                        } else {
                            if (lastGpsLoc.accuracy > goodAccuracyLimit) {
                                _candidateStatus = KMInOutStatus.UNKNOWN
                            } else {
                                _candidateStatus = KMInOutStatus.OUTDOOR
                            }
                        }

                    }
                }
            }

            candidateStatus = _candidateStatus

            // GPS candidates are always recorded. Indoor ones are recorded only when at least 950
            // ms have passed since the newest entry, so at most about one indoor entry per second
            // feeds the three-in-a-row checks.
            if (loc.provider != null) {
                val inOutData: Triple<Long, String, KMInOutStatus> =
                    Triple(currTime, loc.provider!!, candidateStatus)
                statusBuffer.refreshDataBuffer(currTime)
                if (inOutData.second == LocationManager.GPS_PROVIDER) {
                    statusBuffer.addToBuffer(inOutData)
                } else {
                    val elapsedIndoor = currTime - statusBuffer.getLatestTime()
                    if (elapsedIndoor >= 950)
                        statusBuffer.addToBuffer(inOutData)
                }
            }

            // Each handler is chosen by the committed state and given the fresh candidate; the
            // handlers never read _candidateStatus directly.
            when (currentStatus) {
                KMInOutStatus.INDOOR -> {
                    decisionLogicWhenInDoor(candidateStatus, loc)
                }

                KMInOutStatus.OUTDOOR -> {
                    decisionLogicWhenOutDoor(candidateStatus, loc)
                }

                KMInOutStatus.OUT_TO_IN -> {
                    decisionLogicWhenOutToIn(candidateStatus, loc)
                }

                KMInOutStatus.IN_TO_OUT -> {
                    decisionLogicWhenInToOut(candidateStatus, loc)
                }

                KMInOutStatus.UNKNOWN -> {
                    decisionLogicWhenUnknown(candidateStatus, loc)
                }

                else -> {}
            }

            lastMeasurementTime = loc.measurementUpdateSystemTime
            if (loc.provider == "indoor")
                // The committed state is written back into the caller's indoor info, so the caller
                // sees it on the same object.
                loc.indoorLocInfo?.inOutStatus = currentStatus

            updateLastLoc()
        }

        // An explicit isIndoor == false forces OUTDOOR whatever the state machine decided. This
        // also runs when the main block was skipped.
        if (loc.provider == "indoor") {
            val doorInfo = loc.indoorLocInfo
            if (doorInfo != null) {
                if (doorInfo.isIndoor == false) {
                    setOutdoorIfNot(loc)
                    updateLastLoc()
                }
            }
        }

        // Both checks must hold: the fix says indoor and the committed state is INDOOR.
        return postCheckIndoorValidity(loc) && preCheckRet
    }

    /**
     * Builds a copy of loc placed at the entrance nearest to loc alone, with the entrance's
     * bearing. The KATEC result's y becomes latitude and its x becomes longitude.
     */
    fun convertToNearestEntranceLoc(loc: KMLocation): KMLocation {
        val dentran = findNearestEntranceKatec(loc, null)

        val retl = KMLocation(loc)
        val latlon = KNKATEC.KATECToWGS84(dentran.x, dentran.y)
        retl.latitude = latlon.y
        retl.longitude = latlon.x
        retl.bearing = dentran.bearing
        return retl
    }

    /**
     * Unlike the handlers, this also refreshes lastMeasurementTime and aligns candidateStatus with
     * the forced state. It does nothing when the state is already OUTDOOR, so statusChangeTime is
     * not re-stamped.
     */
    fun setOutdoorIfNot(loc: KMLocation)
    {
        if (currentStatus != KMInOutStatus.OUTDOOR)
        {
            previousStatus = currentStatus
            statusChangeTime = loc.measurementUpdateSystemTime
            currentStatus = KMInOutStatus.OUTDOOR
            lastMeasurementTime = loc.measurementUpdateSystemTime
            candidateStatus = currentStatus
        }
    }

    /**
     * Chooses lastIndoorLoc from the committed state, stamps that state into it, maps floor "B0"
     * to "B2", and sets the parking zone whose polygon contains the location.
     */
    fun updateLastLoc()
    {
        when (currentStatus)
        {
            KMInOutStatus.OUTDOOR ->
            {
                indoorBuffer.initLocTime = 0
                lastIndoorLoc = null
            }
            KMInOutStatus.INDOOR ->
            {
                val lastIndoorLocBuffer = indoorBuffer.getLastLoc()
                if (lastIndoorLocBuffer != null)
                {
                    // Right after an IN_TO_OUT spell, lastIndoorLoc is refreshed only once the
                    // newest indoor sample is at least 30 s past the status change; until then the
                    // old value or null remains.
                    if (previousStatus == KMInOutStatus.IN_TO_OUT)
                    {
                        val diff = lastIndoorLocBuffer.measurementUpdateSystemTime - statusChangeTime;
                        if (diff >= inToOutHoldMs)
                            lastIndoorLoc = KMLocation(lastIndoorLocBuffer)

                    }
                    else
                        lastIndoorLoc = KMLocation(lastIndoorLocBuffer)
                }
            }
            // During OUT_TO_IN the exposed location is a copy of the newest indoor sample marked
            // invalid, with floor "B2".
            KMInOutStatus.OUT_TO_IN ->
            {
                val lastIndoorLocBuffer = indoorBuffer.getLastLoc()
                if (lastIndoorLocBuffer != null) {
                    lastIndoorLoc = KMLocation(lastIndoorLocBuffer)
                    lastIndoorLoc?.indoorLocInfo?.floorDisplayName = "B2"
                    lastIndoorLoc?.valid = false
                }
            }
            // Healthy GPS, or an IN_TO_OUT that came from OUTDOOR, clears the indoor location.
            // Otherwise an existing one is replaced by the newest indoor sample, which may be
            // null.
            KMInOutStatus.IN_TO_OUT ->
            {
                if (gpsBuffer.size() >= 3 && gpsBuffer.isGpsBufferHealthy())
                {
                    lastIndoorLoc = null
                }
                else
                {
                    if (previousStatus == KMInOutStatus.OUTDOOR) {
                        lastIndoorLoc = null
                    }
                    else
                    {
                        if (lastIndoorLoc != null) {
                            lastIndoorLoc = indoorBuffer.getLastLoc()
                        }
                    }
                }
            }
            KMInOutStatus.UNKNOWN ->
            {
                lastIndoorLoc = null
            }
        }

        lastIndoorLoc?.indoorLocInfo?.inOutStatus = currentStatus

        if (lastIndoorLoc?.indoorLocInfo?.floorDisplayName == "B0")
        {
            lastIndoorLoc?.indoorLocInfo?.floorDisplayName = "B2"
        }

        // For a GPS-provided location, the floor comes from the newest buffered indoor sample; for
        // an indoor one, from its own info. When several zones contain the point, the last in the
        // list wins.
        when (lastIndoorLoc?.provider)
        {
            LocationManager.GPS_PROVIDER ->
            {
                if (indoorZones != null)
                {
                    for (zone in indoorZones!!)
                    {
                        val lastBufferInfo = indoorBuffer.getLastLoc()?.indoorLocInfo
                        if (lastBufferInfo != null && lastBufferInfo.floorDisplayName == zone.floor)
                        {
                            val KATECPoint =
                                KNKATEC.WGS84ToKATEC(
                                    lastIndoorLoc?.longitude!!,
                                    lastIndoorLoc?.latitude!!
                                )
                            val polygon: List<PointD?> = ArrayList<PointD>()
                            for (coord in zone.coordinates!!)
                            {
                                (polygon as ArrayList<PointD>).add(
                                    PointD(
                                        coord.x!!,
                                        coord.y!!
                                    )
                                )
                            }

                            if (PolygonDetector.isPointInsidePolygon(KATECPoint, polygon as List<PointD>?))
                            {
                                lastIndoorLoc?.indoorLocInfo?.parkingZone = zone.name
                            }
                        }
                    }
                }
            }
            "indoor" ->
            {
                val doorInfo = lastIndoorLoc?.indoorLocInfo
                if (doorInfo != null) {
                    if (indoorZones != null) {
                        for (zone in indoorZones!!) {
                            if (doorInfo.floorDisplayName == zone.floor) {
                                val KATECPoint =
                                    KNKATEC.WGS84ToKATEC(
                                        lastIndoorLoc?.longitude!!,
                                        lastIndoorLoc?.latitude!!
                                    )
                                val polygon: List<PointD?> = ArrayList<PointD>()
                                for (coord in zone.coordinates!!) {
                                    (polygon as ArrayList<PointD>).add(
                                        PointD(
                                            coord.x!!,
                                            coord.y!!
                                        )
                                    )
                                }

                                if (PolygonDetector.isPointInsidePolygon(
                                        KATECPoint,
                                        polygon as List<PointD>
                                    )
                                ) {
                                    doorInfo.parkingZone = zone.name
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores loc; the answer depends only on the committed state.
     */
    fun postCheckIndoorValidity(loc : KMLocation) : Boolean {

        if (currentStatus == KMInOutStatus.INDOOR) {
            return true
        }
        return false
    }


    /**
     * Fixes without indoor info, or with isIndoor not true, count as not indoor.
     */
    fun preCheckIndoorValidity(loc : KMLocation) : Boolean {
        val doorInfo = loc.indoorLocInfo
        if (doorInfo != null)
        {
            return doorInfo.isIndoor == true
        }
        return false
    }

    /**
     * In INDOOR, an OUTDOOR or UNKNOWN candidate starts IN_TO_OUT at once, while transition
     * candidates change nothing.
     */
    fun decisionLogicWhenInDoor(current: KMInOutStatus, loc: KMLocation) {
        val currTime = loc.measurementUpdateSystemTime

        when (current) {
            KMInOutStatus.OUTDOOR -> {
                previousStatus = currentStatus
                statusChangeTime = currTime
                currentStatus = KMInOutStatus.IN_TO_OUT
            }

            KMInOutStatus.INDOOR -> {
                currentStatus = KMInOutStatus.INDOOR
            }

            KMInOutStatus.UNKNOWN -> {
                previousStatus = currentStatus
                statusChangeTime = currTime
                currentStatus = KMInOutStatus.IN_TO_OUT
            }

            KMInOutStatus.OUT_TO_IN -> {}
            KMInOutStatus.IN_TO_OUT -> {}
        }

    }

    /**
     * Gap after which initIfTooOld resets all status fields.
     */
    val resetTimeoutMs = 60 * 1000
    /**
     * Indoor sample count that counts as "plentiful" in the candidate and OUTDOOR-handler checks.
     */
    val minIndoorCount = 20
    /**
     * Minimum time since the last status change before a settled OUTDOOR yields to indoor
     * evidence, or an indoor-only buffer yields INDOOR.
     */
    val statusHoldMs : Int = 50 * 1000

    /**
     * Leaves IN_TO_OUT only on a GPS fix with an OUTDOOR candidate, or on three INDOOR entries in
     * a row in statusBuffer; anything else keeps IN_TO_OUT without re-stamping the change time.
     */
    fun decisionLogicWhenInToOut(current: KMInOutStatus, loc: KMLocation) {
        val currTime = loc.measurementUpdateSystemTime

        when (current) {
            KMInOutStatus.OUTDOOR -> {
                if (loc.provider == LocationManager.GPS_PROVIDER) {
                    previousStatus = currentStatus
                    statusChangeTime = currTime
                    currentStatus = KMInOutStatus.OUTDOOR
                } else {
                    currentStatus = KMInOutStatus.IN_TO_OUT
                }
            }

            KMInOutStatus.INDOOR -> {
                val indoorRecentThree = statusBuffer.getRecentList(3)
                if (indoorRecentThree != null) {
                    val count =
                        indoorRecentThree.count { it.third == KMInOutStatus.INDOOR }

                    if (count == 3) {
                        previousStatus = currentStatus
                        statusChangeTime = currTime
                        currentStatus = KMInOutStatus.INDOOR

                    } else {
                        currentStatus = KMInOutStatus.IN_TO_OUT
                    }
                } else {
                    currentStatus = KMInOutStatus.IN_TO_OUT
                }
            }

            KMInOutStatus.UNKNOWN -> {
                currentStatus = KMInOutStatus.IN_TO_OUT
            }

            KMInOutStatus.OUT_TO_IN -> {
            }

            KMInOutStatus.IN_TO_OUT -> {
            }
        }

    }

    /**
     * From OUTDOOR, a run of indoor evidence starts OUT_TO_IN and records outToInTime for the
     * later hold and recheck timers.
     */
    fun decisionLogicWhenOutDoor(current: KMInOutStatus, loc: KMLocation) {
        val currTime = loc.measurementUpdateSystemTime

        when (current) {
            KMInOutStatus.OUTDOOR -> {
                currentStatus = KMInOutStatus.OUTDOOR
            }

            KMInOutStatus.INDOOR -> {
                val indoorRecentThree = statusBuffer.getRecentList(3)
                // With no recent status list returned, the state is left unchanged.
                if (indoorRecentThree != null) {
                    val count = indoorRecentThree.count { it.third == KMInOutStatus.INDOOR }

                    if (count == 3) {
                        // When the indoor run began 60 s or more ago, the entry is refused. For
                        // example, initLocTime 10 000 and currTime 71 000 gives 61 000 ≥ 60 000,
                        // so the state stays OUTDOOR.
                        if (indoorBuffer.initLocTime > 0
                            && currTime - indoorBuffer.initLocTime
                            >= 1000 * 60
                        ) {
                            // indoor data started too long ago; stay outdoor
                        } else {
                            previousStatus = currentStatus
                            statusChangeTime = currTime
                            currentStatus = KMInOutStatus.OUT_TO_IN
                            outToInTime = currTime
                        }
                    } else {
                        currentStatus = KMInOutStatus.OUTDOOR
                    }
                }
            }

            KMInOutStatus.UNKNOWN -> {
                if (loc.provider == "indoor") {
                    if (previousStatus == KMInOutStatus.IN_TO_OUT) {
                        // An UNKNOWN candidate within 30 s of leaving IN_TO_OUT sends the state
                        // back to IN_TO_OUT rather than into OUT_TO_IN.
                        if (currTime - statusChangeTime < inToOutHoldMs) {
                            previousStatus = currentStatus
                            statusChangeTime = currTime
                            currentStatus = KMInOutStatus.IN_TO_OUT
                        } else {
                            if (indoorBuffer.initLocTime > 0
                                && currTime - indoorBuffer.initLocTime
                                >= 1000 * 60
                            ) {
                                // indoor data started too long ago; stay outdoor
                            } else {
                                previousStatus = currentStatus
                                statusChangeTime = currTime
                                currentStatus = KMInOutStatus.OUT_TO_IN
                                outToInTime = currTime
                            }
                        }
                    }
                    else
                    {
                        // Otherwise, OUTDOOR holds only while GPS is dense (at least 4 entries),
                        // precise (max at most 15) and indoor samples are fewer than 20; failing
                        // any one of these starts OUT_TO_IN.
                        if (gpsBuffer.getGpsOnlyOnTime().size >= 4
                            && gpsBuffer.getMaxAccuracy() <= maxOutdoorAccuracy
                            && indoorBuffer.size() < minIndoorCount)
                        {
                            // GPS is still good; stay outdoor
                        }
                        else {
                            previousStatus = currentStatus
                            statusChangeTime = currTime
                            currentStatus = KMInOutStatus.OUT_TO_IN
                            outToInTime = currTime
                        }
                    }
                } else {
                    // A GPS fix with an UNKNOWN candidate keeps OUTDOOR.
                    currentStatus = KMInOutStatus.OUTDOOR
                }
            }
            KMInOutStatus.IN_TO_OUT -> {
            }
            KMInOutStatus.OUT_TO_IN -> {
            }
        }
    }

    /**
     * Expires the cached indoor location lazily: a read more than 30 s after its measurement time
     * clears the field and returns null.
     */
    fun getLastLocIndoor(currentTime : Long): KMLocation? {
        if (lastIndoorLoc != null) {
            val diff = currentTime - lastIndoorLoc!!.measurementUpdateSystemTime
            if (diff > indoorLocMaxAgeMs) {
                lastIndoorLoc = null
            }
        }

        return lastIndoorLoc
    }

    /**
     * OUT_TO_IN falls back to OUTDOOR on three straight OUTDOOR entries, and otherwise waits for
     * time- or entrance-based proof before committing to INDOOR.
     */
    fun decisionLogicWhenOutToIn(current: KMInOutStatus, loc: KMLocation) {
        val currTime = loc.measurementUpdateSystemTime

        when (current) {
            KMInOutStatus.OUTDOOR -> {
                val outdoorRecentThree = statusBuffer.getRecentList(3)
                if (outdoorRecentThree != null) {
                    val count = outdoorRecentThree.count { it.third == KMInOutStatus.OUTDOOR }

                    if (count == 3) {
                        previousStatus = currentStatus
                        statusChangeTime = currTime
                        currentStatus = KMInOutStatus.OUTDOOR

                    } else {
                        // Re-stamping outToInTime on every non-confirming OUTDOOR candidate
                        // restarts the 15/30/45 s timers.
                        currentStatus = KMInOutStatus.OUT_TO_IN
                        outToInTime = currTime
                    }

                } else {
                    currentStatus = KMInOutStatus.OUT_TO_IN
                    outToInTime = currTime
                }
            }

            KMInOutStatus.INDOOR -> {

                // The cached entrance from the outdoor approach is preferred; without one, the
                // entrance is chosen by the weighted GPS/indoor distance.
                var nearestRLoc = Entrance()
                if (nearestEntrance.x != 0.0) {
                    nearestRLoc = nearestEntrance
                }
                else {
                    nearestRLoc = findNearestEntranceKatec(gpsBuffer.getLastLoc(), indoorBuffer.getLastLoc())
                }


                // INDOOR is confirmed after 45 s, or after 30 s with an indoor fix at phase ≥ 3
                // that is moving, or after 15 s when at least 2 indoor samples lie within 10 of
                // the entrance on a floor other than "B0". For example, entry at 100 000 and a
                // moving phase-3 fix at 131 000 confirms.
                if (currTime - outToInTime > outToInHoldMs) {
                    previousStatus = currentStatus
                    statusChangeTime = currTime
                    currentStatus = KMInOutStatus.INDOOR
                }
                else if (loc.provider == "indoor"
                    && (outToInTime > 0) && currTime - outToInTime > indoorRecheckMs
                    && loc.indoorLocInfo!!.phase >= 3
                    && loc.indoorLocInfo!!.velocity > 0.0
                ) {
                    previousStatus = currentStatus
                    statusChangeTime = currTime
                    currentStatus = KMInOutStatus.INDOOR
                }
                else if (loc.provider == "indoor" &&
                    (outToInTime > 0) && currTime - outToInTime > outToInTimeoutMs
                    && nearestRLoc.x != 0.0
                ) {

                    // A fix without indoor info, or on "B0", or with an empty indoor buffer leaves
                    // the state unchanged.
                    if (loc.indoorLocInfo != null) {
                        val indoorBufferLoc = indoorBuffer.getLastLoc()

                        val doorInfo = loc.indoorLocInfo!!
                        if (doorInfo.floorDisplayName != "B0" && indoorBufferLoc != null) {
                            val nearBufferList = indoorBuffer.getNearLocList(
                                nearestRLoc.x,
                                nearestRLoc.y,
                                nearEntranceRadius
                            )
                            if (nearBufferList.size >= 2) {
                                previousStatus = currentStatus
                                statusChangeTime = currTime
                                currentStatus = KMInOutStatus.INDOOR
                            } else {
                                currentStatus = KMInOutStatus.OUT_TO_IN
                            }
                        }
                    }
                }
                else {
                    currentStatus = KMInOutStatus.OUT_TO_IN
                }
            }

            KMInOutStatus.IN_TO_OUT -> {
            }

            // An UNKNOWN candidate keeps OUT_TO_IN without touching outToInTime.
            KMInOutStatus.UNKNOWN -> {
                currentStatus = KMInOutStatus.OUT_TO_IN
            }
            else -> {}
        }

    }

    /**
     * From UNKNOWN, any decisive candidate is adopted immediately and stamped; transition
     * candidates are ignored.
     */
    fun decisionLogicWhenUnknown(current: KMInOutStatus, loc: KMLocation) {
        val currTime = loc.measurementUpdateSystemTime

        when (current) {
            KMInOutStatus.OUTDOOR -> {
                previousStatus = currentStatus
                statusChangeTime = currTime
                currentStatus = KMInOutStatus.OUTDOOR
            }

            KMInOutStatus.INDOOR -> {
                previousStatus = currentStatus
                statusChangeTime = currTime
                currentStatus = KMInOutStatus.INDOOR
            }

            KMInOutStatus.UNKNOWN -> {
                currentStatus = KMInOutStatus.UNKNOWN
            }

            KMInOutStatus.IN_TO_OUT -> {
            }
            KMInOutStatus.OUT_TO_IN -> {
            }
        }

    }

    /**
     * Maps statuses to integer codes: UNKNOWN -1, OUTDOOR 0, INDOOR 1, OUT_TO_IN 2, IN_TO_OUT 3.
     */
    fun inOutToCode(inOutCode: KMInOutStatus): Int {
        when (inOutCode) {
            KMInOutStatus.UNKNOWN -> {
                return -1
            }
            KMInOutStatus.OUTDOOR -> {
                return 0
            }
            KMInOutStatus.INDOOR -> {
                return 1
            }
            KMInOutStatus.OUT_TO_IN -> {
                return 2
            }
            KMInOutStatus.IN_TO_OUT -> {
                return 3

            }
        }
    }
    /**
     * Only findEntrance applies this cut-off; findNearestEntranceKatec has none.
     */
    val nearEntranceMaxM = 50
    fun findEntrance(gpsLoc: KMLocation) {

        var nearestLoc =
            Entrance()
        var minDist = Double.MAX_VALUE

        val converted = KMLocation2D(gpsLoc)
        if (entrances != null) {
            for (loc in entrances!!) {
                val convertedRLoc = loc
                val dist: Double = converted.distance2DTo(convertedRLoc.xEnter!!, convertedRLoc.yEnter!!)

                if (dist < minDist && dist < nearEntranceMaxM) {
                    minDist = dist
                    nearestLoc = loc
                }
            }
        }

        if (nearestLoc.x != 0.0) {
            nearestEntrance = nearestLoc
        }

    }


    /**
     * Same as convertToNearestEntranceLoc, but also weighs indoorLoc in choosing the entrance.
     */
    fun findNearestEntrance(gpsLoc: KMLocation, indoorLoc: KMLocation?): KMLocation {
        val dentran = findNearestEntranceKatec(gpsLoc, indoorLoc)

        val retl = KMLocation(gpsLoc)
        val latlon = KNKATEC.KATECToWGS84(dentran.x, dentran.y)
        retl.latitude = latlon.y
        retl.longitude = latlon.x
        retl.bearing = dentran.bearing
        return retl

    }

    /**
     * With both fixes, distance is 0.3 × GPS distance + 0.7 × indoor distance. For example, 20 and
     * 10 give 6 + 7 = 13. With neither, every distance equals MAX_VALUE, nothing is below minDist,
     * and the default Entrance is returned.
     */
    fun findNearestEntranceKatec(gpsLoc: KMLocation?, indoorLoc: KMLocation?): Entrance {
        var nearestLoc =
            Entrance()
        var minDist = Double.MAX_VALUE

        var converted : KMLocation2D? = null
        if (gpsLoc != null) {
            converted = KMLocation2D(gpsLoc)
        }
        var convertedIndoor : KMLocation2D? = null
        if (indoorLoc != null) {
            convertedIndoor = KMLocation2D(indoorLoc)
        }
        if (entrances != null) {
            for (loc in entrances!!) {
                var dist = 0.0
                if (converted != null && convertedIndoor != null) {
                    dist = converted.distance2DTo(loc.x!!, loc.y!!) * 0.3 + convertedIndoor.distance2DTo(
                        loc.x!!,
                        loc.y!!
                    ) * 0.7
                } else if (converted != null) {
                    dist = converted.distance2DTo(loc.x!!, loc.y!!)
                } else if (convertedIndoor != null) {
                    dist = convertedIndoor.distance2DTo(loc.x!!, loc.y!!)
                } else {
                    dist = Double.MAX_VALUE
                }

                if (dist < minDist) {
                    minDist = dist
                    nearestLoc = loc
                }
            }
        }
        return nearestLoc
    }

    /**
     * Entrances come from the last region in the list only; null arguments keep the current lists.
     * The casts require the lists to be ArrayList instances.
     */
    fun setIndoorRegions(regions: List<IndoorRegions>?, zones: List<IndoorZone>?) {

        if (regions != null) {
            for (region in regions) {
                entrances = region.entrances as ArrayList<Entrance>
            }
        }

        if (zones != null) {
            indoorZones = zones as ArrayList<IndoorZone>
        }

    }
}
