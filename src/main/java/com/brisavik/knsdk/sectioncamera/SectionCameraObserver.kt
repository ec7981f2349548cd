/*
 * Keeps one recorded camera section (a SegmentGuidance whose groups hold paths of link ids) and
 * decides on each position update whether the vehicle is in it, out of it, or probably in it. Two
 * entry points feed it. updateWithRoute compares route distance with the ranges of route sections,
 * and updateWithSafeties works from map-matching and safety-matcher results; each switches mode
 * and resets status to ready when the mode changes. When a start point is passed, a CaughtRecord
 * with a back-dated catch time is built, saved encrypted in shared preferences and mirrored to
 * guidanceDriveData. restoreCurrentSection reloads it at construction, and clearState drops the
 * record, its stored copy and the link cache when the section ends or grows older than
 * sectionTimeout.
 */
package com.brisavik.knsdk.sectioncamera

import android.content.Context
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.actor.KnMsgPack_DataContainer
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.drive.GuidanceDriveData
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafetyCode
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_SectionSegment
import com.brisavik.knsdk.guidance.knroutecontainer.KNMapMatchingSt
import com.brisavik.knsdk.guidance.knsafetyguidance.KNSCSafetyState
import com.brisavik.knsdk.guidance.knsafetyguidance.KNSectionCameraObserverMode
import com.brisavik.knsdk.guidance.knsafetyguidance.KNSectionCameraObserverStatus
import com.brisavik.knsdk.mapmatching.MatchState
import com.brisavik.knsdk.matching.RouteListener as MapMatchedLinkCandidate
import com.brisavik.knsdk.matching.NetworkLinkManager
import com.brisavik.knsdk.route.DetailedNetworkLink
import com.brisavik.knsdk.route.SafetyStatusResolver
import com.brisavik.knsdk.route.RouteInfo
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink as RouteLink
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.utils.CryptoUtil
import com.brisavik.knsdk.common.TimeUtil
import java.util.Base64
import java.util.Calendar
import java.util.Locale

internal class SectionCameraObserver(guidanceDriveData: GuidanceDriveData) {
    /**
     * The recorded section that sectionLinkIds, findSectionDistance and every timeout check read.
     * Each assignment of a new record is followed by saveCurrentSection, so the stored copy
     * follows it.
     */
    var currentSection: CaughtRecord? = null
    /**
     * Record built when a nearby camera was passed without a tracked start point. It becomes
     * currentSection only once the matched link id equals its safety's linkId.
     */
    var doubtfulSection: CaughtRecord? = null
    /**
     * Catcher for a camera of the recorded section that was found near the vehicle while
     * outOfSection. Its Catched-to-Released transition ends the section.
     */
    var safetyTarget: SafetyCatcher? = null
    /**
     * Start point tracked from the matched safety lists. Assigning a new one clears nearbyCamera,
     * so normally only one of the two is set.
     */
    var upcomingCamera: SafetyCatcher? = null
    /**
     * Nearest camera found in the link database around the vehicle, used when no start point is in
     * the matched lists. Assigning a new one clears upcomingCamera.
     */
    var nearbyCamera: SafetyCatcher? = null
    /**
     * Route section of the next start point. It is kept from when it is first seen ahead until it
     * is passed or leaves the search window. Only updateWithRoute uses it.
     */
    var nextSectionStart: RouteInfo? = null
    /**
     * Last successful findSectionDistance result. It is returned again when a later lookup fails
     * and returnLastMatch is true, and clearState resets it.
     */
    var lastMatch: SectionDistance? = null
    /**
     * Age limit in seconds for a record, compared against TimeUtil.secondsBetween(now,
     * caughtTime); 3600.0 is one hour.
     */
    val sectionTimeout: Double = 3600.0
    val networkLinkManager: NetworkLinkManager? = KNSDK.sharedNetworkLinkManager()
    /**
     * Records which update method ran last, so the other method can tell that the mode switched
     * and reset status.
     */
    var mode: KNSectionCameraObserverMode = KNSectionCameraObserverMode.none
    /**
     * The observer's answer, read by callers after each update. Only the update methods, restore
     * and clear paths change it.
     */
    var status: KNSectionCameraObserverStatus = KNSectionCameraObserverStatus.ready

    /* 링크 ID -> (링크 길이, 링크 끝점) */
    val linkCache: LinkedHashMap<Long, Pair<Int, IntPoint>> = LinkedHashMap()
    /**
     * Receives the record whenever it is saved or restored and is set to null by clearState, so
     * the drive data always mirrors currentSection.
     */
    val guidanceDriveData: GuidanceDriveData? = guidanceDriveData

    init {
        // Loading here lets a section saved earlier carry over into a new observer, provided it is
        // still within sectionTimeout.
        restoreCurrentSection()
    }

    /**
     * Route-mode update. In order, it decides in-section from section ranges, detects the end of
     * the recorded section, tracks and records the next start point, and finally falls back to
     * outOfSection when no recorded group lies ahead.
     */
    fun updateWithRoute(mapMatchingSt: MatchState?, route: KNRoute?) {
        // A null input leaves mode and status unchanged.
        if (mapMatchingSt == null || route == null) return

        route.drkey
        val prevMode = mode

        // Switching from another mode drops the old status because the two modes judge position
        // differently. The recorded section itself is kept.
        mode = KNSectionCameraObserverMode.routeMode
        if (prevMode != mode) {
            status = KNSectionCameraObserverStatus.ready
        }

        // Without links or sections nothing else is computed, but mode has already been set to
        // routeMode.
        val links = route.links ?: return
        val sections = route.sections2 ?: return

        /* 구간 단속이 잡혀있는지 확인 */
        val startCandidates = sections
            .filter {
                val type = it.code.toInt()
                type == 96 || type == 696
            }

        // The vehicle counts as in range of any type 96 or 696 section whose range holds
        // distFromStart. For example, distFromStart 1200 matches range 1000..1500.
        val targetStartCandidate = startCandidates.firstOrNull { candidate ->
            candidate.section.distance <= mapMatchingSt.distFromStart() && mapMatchingSt.distFromStart() <= candidate.sectionEnd.distance
        }

        val isInSection = if (targetStartCandidate != null) {
            status = KNSectionCameraObserverStatus.inSection
            val localCurrentSection = currentSection
            if (localCurrentSection != null) {
                // links is indexed by the matched link index, so that index must be valid for this
                // route. Being on a recorded path keeps the vehicle in. Otherwise the record is
                // kept while younger than sectionTimeout and cleared once older.
                if (sectionLinkIds().contains(links[mapMatchingSt.linkIndex()].id)) {
                    true
                } else {
                    val diff = TimeUtil.secondsBetween(Calendar.getInstance(Locale.getDefault()), localCurrentSection.caughtTime)
                    if (diff > sectionTimeout) {
                        clearState()
                        status = KNSectionCameraObserverStatus.ready
                        false
                    } else true
                }
            } else {
                // With no record yet, being inside the range is enough to count as in section.
                true
            }
        } else false

        // End check: it takes the first end-type section whose remaining distance is below 500 and
        // at least -100. For example, range.max 5000 at distFromStart 5050 gives -50, which is
        // inside the window and already passed.
        if (currentSection != null) {
            /* 현재 구간에서 벗어났는지 확인 */
            val endCandidate = sections
                .filter {
                    val type = it.code.toInt()
                    type == 93 || type == 96 || type == 693 || type == 696 || type == 106 || type == 706
                }
                .firstOrNull { it.sectionEnd.distance - mapMatchingSt.distFromStart() < 500 && it.sectionEnd.distance - mapMatchingSt.distFromStart() >= -100 }

            if (endCandidate != null && ((endCandidate.sectionEnd.distance - mapMatchingSt.distFromStart()) < 0)) {
                // Only a passed end section whose id is one of the record's group ids ends the
                // section. An unrelated section in the window does not.
                if (currentSection?.sectionSafety?.groups?.any { it.id == endCandidate.safetyId } == true) {
                    clearState()
                    status = KNSectionCameraObserverStatus.ready
                }
            }
        }

        // The start-type search uses the same 500 window but needs the remaining distance to be
        // strictly greater than -100.
        val nextStartCandidate = sections
            .filter {
                val type = it.code.toInt()
                type == 92 || type == 692 || type == 105 || type == 705
            }
            .firstOrNull { it.sectionEnd.distance - mapMatchingSt.distFromStart() < 500 && it.sectionEnd.distance - mapMatchingSt.distFromStart() > -100 }

        // The start is stored only while it is still ahead and only if none is stored, so it keeps
        // its range until passed. When nothing is in the window, the stored start is dropped.
        if (nextStartCandidate != null) {
            if (nextStartCandidate.sectionEnd.distance - mapMatchingSt.distFromStart() > 0 && nextSectionStart == null) {
                nextSectionStart = nextStartCandidate
            }
        } else {
            nextSectionStart = null
        }

        val nextUp = nextSectionStart
        if (nextUp != null) {
            val t4 = nextUp.sectionEnd.distance - mapMatchingSt.distFromStart() // 안전지점까지 거리 (ex : 100m)
            // A negative remaining distance means the start point has been passed, which is when
            // the record is made.
            if (t4 < 0) {
                val matchedSafetyLink = links[nextUp.linkIdx]
                // The safeties are read only when the link database reports ready. The link itself
                // is fetched again for its length.
                val safeties =
                    networkLinkManager?.linkDatabase?.takeIf { it.ready }?.getLinkAt(matchedSafetyLink.id, nextUp.pos)?.safeties
                val mapMatchedSafetyLink = networkLinkManager?.linkDatabase?.getLinkAt(matchedSafetyLink.id, nextUp.pos)

                if (safeties != null && mapMatchedSafetyLink != null) {
                    // Only SegmentGuidance safeties can start a record.
                    val safetyGroup = safeties.filterIsInstance<SegmentGuidance>()
                        .firstOrNull { cand -> cand.groups.any { cand.id == nextUp.safetyId } }
                    if (safetyGroup != null) {
                        val routeGeometry = route.routeGeometry
                        // The offset is the start point's route distance, measured from the route
                        // link's start point. When the route distance at the link's end point is
                        // below the database link length, the extra (length minus that distance)
                        // is added. findSectionDistance subtracts this offset on the first path
                        // link.
                        val linkOffset = if (routeGeometry != null &&
                            routeGeometry.distances[matchedSafetyLink.endPolyIdx] < mapMatchedSafetyLink.length()
                        ) {
                            (nextUp.sectionEnd.distance - route.routeGeometry!!.distances[matchedSafetyLink.startPolyIdx]) +
                                    (mapMatchedSafetyLink.length() - route.routeGeometry!!.distances[matchedSafetyLink.endPolyIdx])
                        } else if (routeGeometry != null) {
                            nextUp.sectionEnd.distance - routeGeometry.distances[matchedSafetyLink.startPolyIdx]
                        } else {
                            // Without route geometry, the start point's distance along the database link is used.
                            mapMatchedSafetyLink.distanceFromStart(nextUp.pos)
                        }

                        val t5 = mapMatchingSt.gpsOrigin.speed.toDouble() // km/h
                        // Speed 36 km/h is 10 m/s. With t4 = -9, t7 is -900 ms, so the catch time
                        // is set 0.9 s before now, close to when the point was passed.
                        val t7 = if (t5 > 0) (t4 / (t5 * 1000 / 3600)) * 1000 else 0.0 // 안전지점까지 걸리는 시간 (ex : 900mS)

                        val addCal = Calendar.getInstance(Locale.getDefault())
                        addCal.timeInMillis = addCal.timeInMillis + t7.toLong()
                        // Clearing nextSectionStart stops the same start from being taken again.
                        // saveCurrentSection also empties linkCache for the new record.
                        currentSection = CaughtRecord(safetyGroup, addCal, nextUp, linkOffset)
                        nextSectionStart = null
                        saveCurrentSection()
                    }
                }
            }
        }

        // Outside any type 96 or 696 range, a record still counts as in section if the first type
        // 693 or 706 section at or ahead of the vehicle belongs to its groups and the record is
        // within sectionTimeout. If the record is older, it is cleared.
        if (!isInSection) {
            val currentMids = currentSection
            if (currentMids != null) {
                val nearestCandidateInfo = sections
                    .filter {
                        val type = it.code.toInt()
                        (type == 693 || type == 706) && mapMatchingSt.distFromStart() <= it.sectionEnd.distance
                    }
                if (nearestCandidateInfo.size > 0) {
                    val nearestCandidate = nearestCandidateInfo.firstOrNull()
                    if (nearestCandidate != null) {
                        val nearestCandidateLink = route.links?.get(nearestCandidate.linkIdx)
                        val candidateInfoId = nearestCandidate.safetyId
                        val groups = currentSection?.sectionSafety?.groups
                        if (groups != null && groups.any { it.id == candidateInfoId }) {
                            val calendar = Calendar.getInstance(Locale.getDefault())
                            val diff = TimeUtil.secondsBetween(calendar, currentMids.caughtTime)

                            if (diff <= sectionTimeout) {
                                status = KNSectionCameraObserverStatus.inSection
                            } else {
                                /* 오래전 갱신이라면 초기화 */
                                clearState()
                            }
                        }
                    }
                }
            }
        }

        // The status becomes outOfSection unless some section of type 93, 106, 693 or 706 at or
        // ahead of the vehicle belongs to the recorded groups. With no record the check always
        // fails.
        if (!isInSection) {
            val nextSectionCandidates = sections
                .filter {
                    val type = it.code.toInt()
                    (type == 93 || type == 106 || type == 693 || type == 706) && mapMatchingSt.distFromStart() <= it.sectionEnd.distance
                }

            val isExistInSections = if (nextSectionCandidates.size > 0) {
                nextSectionCandidates.any { candidate ->
                    currentSection?.sectionSafety?.groups?.any { group -> candidate.safetyId == group.id } == true
                }
            } else false

            if (!isExistInSections) {
                status = KNSectionCameraObserverStatus.outOfSection
            }
        }
    }

    /**
     * Resets the record in memory, in guidanceDriveData and in preferences, plus lastMatch and
     * linkCache. It leaves status, doubtfulSection and the camera catchers alone, so callers set
     * status themselves.
     */
    fun clearState() {
        lastMatch = null
        currentSection = null
        guidanceDriveData?.caughtRecord = null

        // The preference file name and key must match those used by saveCurrentSection and
        // restoreCurrentSection.
        val prefs = KNSDK.appContext.getSharedPreferences("KNSectionCameraObserver", Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.remove("KNSDK_caughtStartPoint")
        edit.apply()

        linkCache.clear()
    }

    /* 현재 등록된 구간의 모든 경로 링크 ID */
    fun sectionLinkIds(): List<Long> {
        // Concatenates the link ids of every path of every group in group order. Duplicates are
        // kept, the list is empty with no record, and only paths whose linkIds cast to MutableList
        // contribute.
        val linkIds = ArrayList<Long>()
        val groups = currentSection?.sectionSafety?.groups
        if (groups != null) {
            for (group in groups) {
                for (path in group.paths) {
                    (path.linkIds as? MutableList<Long>)?.let { linkIds.addAll(it) }
                }
            }
        }
        // toList returns a new list, so callers do not share the list built here.
        return linkIds.toList()
    }

    /**
     * Serializes the record with ByteWriter, encrypts the bytes with the key from a
     * KnMsgPack_DataContainer built on the certification secret key, Base64-encodes the result and
     * stores it. restoreCurrentSection reverses these steps in the opposite order.
     */
    fun saveCurrentSection() {
        val caughtRecord = currentSection
        if (caughtRecord != null) {
            // The mirror is set before the try block, so it holds even if storing fails.
            guidanceDriveData?.caughtRecord = caughtRecord

            try {
                val msgPack = ByteWriter()
                caughtRecord.serialize(msgPack)

                msgPack.toByteArray()?.let { packedBytes ->
                    val dataContainer = KnMsgPack_DataContainer(KNSDK.certification?.secretKey)
                    val encryptedBytes = CryptoUtil.encrypt(packedBytes, dataContainer.key())
                    val base64Encoded = Base64.getEncoder().encodeToString(encryptedBytes)

                    KNSDK.appContext.getSharedPreferences("KNSectionCameraObserver", Context.MODE_PRIVATE)
                        .edit()
                        .putString("KNSDK_caughtStartPoint", base64Encoded)
                        .apply()

                    // A new record may have a different location and first-link offset. Clearing
                    // the cache forces link lengths and end points to be looked up again for it.
                    linkCache.clear()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Safety-mode update built on the safeties matched around the vehicle. It returns a
     * KNSafety_SectionSegment only when the vehicle is in section and has travelled a positive
     * distance along the section's path; otherwise it returns null.
     */
    fun updateWithSafeties(matchedSafeties: ArrayList<SafetyStatusResolver>): KNSafety_SectionSegment? {
        // The matched start candidate drives the link-membership tests below. matchedLink is set
        // only when that link is a DetailedNetworkLink, and it is used to confirm a doubtful
        // section.
        val startCandidate = networkLinkManager?.mapMatchResult?.startCandidate
        val matchedLink = startCandidate?.link as? DetailedNetworkLink

        // prevStatus is needed by the re-entry check at the end, which acts only after two
        // outOfSection updates in a row.
        val prevStatus = status
        val prevMode = mode

        mode = KNSectionCameraObserverMode.safetyMode
        if (prevMode != mode) {
            status = KNSectionCameraObserverStatus.ready
        }

        /* 등록된 단속에서 벗어났는지 확인 */
        if (currentSection != null) {
            when (status) {
                KNSectionCameraObserverStatus.inSection -> {
                    // Group ids are checked in group order against code 93 or 106 safeties nearer
                    // than 500. A matching camera with negative distance has been passed and ends
                    // the section.
                    val cameraSafties = matchedSafeties.filter { it.safetyData.code == 93 || it.safetyData.code == 106 }
                    val nearCameras = cameraSafties.filter { it.section.distance < 500 }
                    val cameras = currentSection?.sectionSafety?.groups?.map { it.id } ?: listOf()
                    val isContained =
                        cameras.firstNotNullOfOrNull {
                            nearCameras.firstOrNull { safety -> it == safety.safetyData.id }
                        }

                    if (isContained != null) {
                        safetyTarget = null
                        if (isContained.section.distance < 0) {
                            status = KNSectionCameraObserverStatus.ready
                            clearState()
                        }
                    }
                }
                KNSectionCameraObserverStatus.outOfSection -> {
                    val coord = networkLinkManager?.mapMatchResult?.gpsMatched
                    coord?.let { matchedGPS ->
                        val x = matchedGPS.pos.x.toInt()
                        val y = matchedGPS.pos.y.toInt()
                        // The search box reaches 250 coordinate units on each side of the matched
                        // position.
                        val lt = IntPoint(x - 250, y - 250)
                        val rb = IntPoint(x + 250, y + 250)
                        val mbr = MBR(lt, rb)

                        val safeties = networkLinkManager?.linkDatabase?.getSafeties(mbr, mutableListOf(93, 106)) ?: arrayListOf()

                        /* 등록된 구간의 CCTV 중 주변에 있는 구간 단속을 추려낸다. */
                        val cameras = currentSection?.sectionSafety?.groups?.map { it.id } ?: listOf()
                        // This takes the first group id, in group order, that has a safety in the
                        // box.
                        val cameraSafety = cameras.firstNotNullOfOrNull {
                            safeties.firstOrNull { safety -> it == safety.id }
                        }
                        val targetCamera = cameraSafety as? SegmentGuidance
                        if (targetCamera != null) {
                            // An existing catcher for the same id is kept so its state carries
                            // over between calls. A different id starts a fresh catcher.
                            if (safetyTarget?.safety?.id != targetCamera.id) {
                                safetyTarget = SafetyCatcher(targetCamera)
                            }
                        } else {
                            safetyTarget = null
                        }

                        safetyTarget?.let {
                            val prev = it.currentState
                            val update = it.update(coord)

                            // Only the Catched-to-Released transition ends the section. Other
                            // state changes leave it running.
                            if (prev == KNSCSafetyState.KNSCSafetyState_Catched && update == KNSCSafetyState.KNSCSafetyState_Released) {
                                status = KNSectionCameraObserverStatus.ready
                                clearState()
                            }
                        }
                    }
                }
                else -> {}
            }

            /* 구간이 등록된 상태에서 속도단속을 지났다면 */
            val segmentCameras = networkLinkManager
                ?.safetyMatcher
                ?.routeContext
                ?.matchedSafeties
                ?: listOf()

            // Independently of status, a code 93 safety in the matcher's last result that belongs
            // to the record clears it.
            val speedCamera = segmentCameras.filter { it.safetyData.code == 93 }
            if (speedCamera.size > 0) {
                val cameras = currentSection?.sectionSafety?.groups?.map { it.id } ?: listOf()
                val isContained =
                    cameras.firstNotNullOfOrNull {
                        speedCamera.firstOrNull { safety -> it == safety.safetyData.id }
                    }
                if (isContained != null && isContained.section.distance < 0) {
                    clearState()
                    status = KNSectionCameraObserverStatus.ready
                }
            }
        }

        val segmentCameras = networkLinkManager
            ?.safetyMatcher
            ?.routeContext
            ?.matchedSafeties
            ?: listOf()
        // The matcher's last result and the given safeties are concatenated, so an item present in
        // both appears twice.
        val intersection = segmentCameras + matchedSafeties

        /* 주변의 구간단속 시작점 추적 */
        val newCamera =
            intersection.filter { it.safetyData.code == 92 || it.safetyData.code == 105 }
                .firstOrNull { it.section.distance < 500 }

        val cameraTemp = newCamera?.safetyData as? SegmentGuidance
        if (newCamera != null && cameraTemp != null) {
            // A new upcoming target is taken only while it is still ahead. A different id replaces
            // the catcher and drops nearbyCamera.
            if (newCamera.section.distance > 0) {
                val isNewTarget = upcomingCamera?.safety?.id != cameraTemp.id

                if (isNewTarget) {
                    upcomingCamera = SafetyCatcher(cameraTemp)
                    nearbyCamera = null
                }
            }
        }
        else {
            // Fallback when no start point is in the matched lists: the nearest code 93 or 106
            // camera from the link database becomes nearbyCamera.
            val gps = networkLinkManager?.mapMatchResult?.gpsMatched
            gps?.let { coord ->
                val x = coord.pos.x.toInt()
                val y = coord.pos.y.toInt()
                val direction = coord.angle
                // Heading 90 gives cutoffs 60 and 120. Heading 300 gives 270 and 330.
                val cutoff1 = (direction + 270 + 60) % 360
                val cutoff2 = (direction + 270 + 120) % 360

                val lt = IntPoint(x - 250, y - 250)
                val rb = IntPoint(x + 250, y + 250)
                val mbr = MBR(lt, rb)

                val safeties = networkLinkManager?.linkDatabase?.getSafeties(mbr, mutableListOf(93, 106))

                if (!safeties.isNullOrEmpty()) {
                    /* 진행 방향 범위 안에서 가장 가까운 단속을 고른다 */
                    var cameraEle: SafetyPoint? = null
                    // The loop keeps the camera with the smallest GeoUtils.distance from the
                    // matched position among those passing the range test.
                    for (safety in safeties) {
                        val isOutOfRange = if (cutoff1 < cutoff2) {
                            safety.target.idx < cutoff1 || safety.target.idx > cutoff2
                        } else {
                            safety.target.idx > cutoff2 && safety.target.idx < cutoff1
                        }
                        if (!isOutOfRange && (cameraEle == null ||
                                    GeoUtils.distance(IntPoint(x, y), cameraEle.location.pos) >
                                    GeoUtils.distance(IntPoint(x, y), safety.location.pos))
                        ) {
                            cameraEle = safety
                        }
                    }
                    // Only a SegmentGuidance can become nearbyCamera, and the same id keeps the
                    // existing catcher.
                    val closestCameraTemp = cameraEle as? SegmentGuidance
                    if (closestCameraTemp != null) {
                        val isNewTarget = nearbyCamera?.safety?.id != closestCameraTemp.id

                        if (isNewTarget) {
                            upcomingCamera = null
                            nearbyCamera = SafetyCatcher(closestCameraTemp)
                        }
                    }
                }
                else {
                    /* 못찾았다면 null 로 초기화 */
                    upcomingCamera = null
                    nearbyCamera = null
                }
            }
        }

        // The upcoming start stays tracked only while the same id is still nearer than 500 in the
        // combined list. When it disappears, it is dropped.
        if (upcomingCamera != null) {
            val segmentCameras = networkLinkManager
                ?.safetyMatcher
                ?.routeContext
                ?.matchedSafeties
                ?: listOf()

            val mergedSafeties = ArrayList<SafetyStatusResolver>()
            mergedSafeties.addAll(segmentCameras)
            mergedSafeties.addAll(matchedSafeties)

            val readyToCatch = intersection
                .filter { it.safetyData.code == 92 || it.safetyData.code == 105 }
                .filter { it.section.distance < 500 }
                .firstOrNull { it.safetyData.id == upcomingCamera?.safety?.id }

            if (readyToCatch != null) {
                // The record is made once the distance reaches zero or less. The catch time is
                // moved back by distance over speed; for example, -5 at 18 km/h (5 m/s) gives
                // -1000 ms.
                if (readyToCatch.section.distance <= 0) {
                    val segmentData = readyToCatch.safetyData as? SegmentGuidance
                    if (segmentData != null) {
                        val estimatedTime =
                            networkLinkManager?.mapMatchResult?.gpsMatched?.speed ?: 0
                        val adjustedTime =
                            if (estimatedTime > 0) (readyToCatch.section.distance / (estimatedTime * 1000.0 / 3600)) * 1000.0 else 0.0
                        val addCal = Calendar.getInstance(Locale.getDefault())

                        addCal.timeInMillis = addCal.timeInMillis + adjustedTime.toLong()
                        // There is no route section in this path, and linkOffset comes straight
                        // from the resolver.
                        currentSection = CaughtRecord(segmentData, addCal, null, readyToCatch.linkOffset)
                        status = KNSectionCameraObserverStatus.inSection
                        saveCurrentSection()

                        upcomingCamera = null
                        nearbyCamera = null
                    }
                }
            }
            else {
                /* 구간단속 시작점 추적에 실패했다면 초기화 */
                upcomingCamera = null
            }
        }
        else {
            // Without an upcoming start, passing the nearby camera (Catched then Released) only
            // produces a doubtful record. Its offset is the camera's distance from the start of
            // its link.
            val catcher = nearbyCamera
            if (catcher != null) {
                networkLinkManager?.mapMatchResult?.gpsMatched?.let { coord ->
                    val prev = catcher.currentState
                    val curr = catcher.update(coord)

                    if (prev == KNSCSafetyState.KNSCSafetyState_Catched && curr == KNSCSafetyState.KNSCSafetyState_Released) {
                        val camera = nearbyCamera
                        val base = camera?.safety as? SegmentGuidance
                        if (camera != null && base != null) {
                            val match = networkLinkManager?.linkDatabase?.getLinkAt(base.linkId, base.location.pos)
                            if (match != null) {
                                val calendar = Calendar.getInstance(Locale.getDefault())

                                doubtfulSection = CaughtRecord(base, calendar, null, match.distanceFromStart(base.location.pos))
                                status = KNSectionCameraObserverStatus.inSectionDoubtful
                            }
                        }
                    }
                }
            }
        }

        // A doubtful record is confirmed when the matched link is the camera's own link. It then
        // replaces currentSection, is saved, and status becomes inSection.
        if (status == KNSectionCameraObserverStatus.inSectionDoubtful) {
            if (networkLinkManager?.mapMatchResult?.isMatched == true) {
                if (matchedLink?.id == doubtfulSection?.sectionSafety?.linkId) {
                    currentSection = doubtfulSection
                    saveCurrentSection()
                    status = KNSectionCameraObserverStatus.inSection
                    doubtfulSection = null
                }
            }
        }

        /* 경로 모드였다면 매칭된 링크가 구간 안에 있을 때 구간 안으로 본다. */
        if ((prevMode == KNSectionCameraObserverMode.routeMode ||
                    prevMode == KNSectionCameraObserverMode.none) &&
            currentSection != null) {
            // Coming from route mode or from first use, being on any section link is enough to
            // count as in section, whatever the earlier status.
            val linkIds = sectionLinkIds()
            if (startCandidate != null && linkIds.contains(startCandidate.link.id)) {
                status = KNSectionCameraObserverStatus.inSection
            }
        }

        // Being in section requires the matched link to lie on a recorded path; otherwise the
        // status drops to outOfSection.
        if (status == KNSectionCameraObserverStatus.inSection) {
            val linkIds = sectionLinkIds()
            if (!(startCandidate != null && linkIds.contains(startCandidate.link.id))) {
                status = KNSectionCameraObserverStatus.outOfSection
            }
        }

        // These link ids are taken before the distance step and reused by the re-entry check
        // below.
        val matchedCameraId = sectionLinkIds()
        if (status == KNSectionCameraObserverStatus.inSection &&
            startCandidate != null) {

            // With no route arguments, the map-matched candidate is the start link and there is no
            // fallback to lastMatch.
            val lastSectionMatch = findSectionDistance(
                returnLastMatch = false,
                route = null,
                routeLink = null,
                matchState = null
            )

            /* 구간 시작 이후 이동한 거리가 있다면 */
            if (lastSectionMatch != null && lastSectionMatch.distance > 0) {
                val record = currentSection
                if (record != null) {
                    // Returning here skips the re-entry check for this call.
                    return KNSafety_SectionSegment(
                        record.caughtTime,
                        KNSafetyCode.KNSafetyCode_SpeedViolationSectionHalf,
                        lastSectionMatch.groupId,
                        currentSection!!.sectionSafety.speedLimit,
                        lastSectionMatch.sectionLength,
                        lastSectionMatch.distance
                    )
                }
            }
        }

        /* 구간추적중 구간 밖으로 나갔다면 시간 안에서는 구간 링크로 돌아올 때 다시 구간 안으로 본다. */
        if (status == KNSectionCameraObserverStatus.outOfSection &&
            prevStatus == KNSectionCameraObserverStatus.outOfSection) {

            // After two outOfSection updates in a row, returning to a section link within
            // sectionTimeout restores inSection. A record older than the limit is cleared. Either
            // way this call returns null.
            currentSection?.let { record ->
                val diff = TimeUtil.secondsBetween(Calendar.getInstance(Locale.getDefault()), record.caughtTime)
                if (diff <= sectionTimeout) {
                    val candidate = networkLinkManager?.mapMatchResult?.startCandidate
                    if (candidate != null && matchedCameraId.contains(candidate.link.id)) {
                        status = KNSectionCameraObserverStatus.inSection
                    }
                }
                else {
                    /* 오래전 갱신이라면 초기화 */
                    clearState()
                }
            }
        }

        return null
    }

    /**
     * Measures how far the current link position lies along the recorded section's path, from the
     * section's start offset. It returns a new SectionDistance on success; otherwise it returns
     * lastMatch if returnLastMatch is set, or null.
     */
    fun findSectionDistance(
        returnLastMatch: Boolean,
        route: KNRoute?,
        routeLink: RouteLink?,
        matchState: MatchState?
    ): SectionDistance? {
        var startCandidate: MapMatchedLinkCandidate? = networkLinkManager?.mapMatchResult?.startCandidate

        if (routeLink != null) {
            // When a routeLink is given and the best candidate is on another link, the candidate
            // for routeLink is used if the match result has one.
            if (startCandidate?.link?.id != routeLink.id && networkLinkManager != null) {
                val candidate = networkLinkManager.mapMatchResult?.candidates
                    ?.firstOrNull { it.link.id == routeLink.id }
                if (candidate != null) {
                    startCandidate = candidate
                }
            }
        }

        val sectionLinks = sectionLinkIds()

        /* 맵매칭된 링크를 시작 링크로 쓰고, 모의주행 중이면 경로 링크를 쓴다. */
        var startLink: MatchedLinkInfo? =
            if (startCandidate == null) null else MatchedLinkInfo(linkId = startCandidate.link.id, distFromS = startCandidate.distFromStart)

        // In simulated matching, the position is the route link plus the route distance past that
        // link's start point, taken from routeGeometry.
        if (route != null && matchState != null && routeLink != null &&
                matchState.matchingSt == KNMapMatchingSt.KNMapMatchingSt_Simulated) {
            startLink = MatchedLinkInfo(linkId = routeLink.id, distFromS = matchState.distFromStart() - route.routeGeometry!!.distances[routeLink.startPolyIdx])
        }

        // The current link must lie on a recorded path; otherwise no distance is measured.
        if (startLink != null && sectionLinks.contains(startLink.linkId)) {
            val groups = currentSection?.sectionSafety?.groups
            var cameraPath: SectionPath? = null
            var groupId: Int? = null
            if (groups != null) {
                // Among the paths that contain the current link, the shortest wins. On equal
                // length the first found is kept.
                for (group in groups) {
                    for (path in group.paths) {
                        if (path.linkIds.contains(startLink.linkId)) {
                            if (cameraPath != null) {
                                /* 같은 링크를 지나는 경로 중 짧은 경로를 택한다 */
                                if (cameraPath.length > path.length) {
                                    groupId = group.id
                                    cameraPath = path
                                }
                                continue
                            }
                            groupId = group.id
                            cameraPath = path
                        }
                    }
                }
            }

            val currentMids = currentSection
            if (cameraPath != null && currentMids != null && groupId != null) {
                val pathLength = cameraPath.length
                val distFromS = startLink.distFromS
                val linkIds = cameraPath.linkIds
                val size = linkIds.size
                var overSpeedTemp = 0
                var isError = false
                var index = 0

                /* 구간 시작 링크부터 현재 링크까지의 거리를 더한다 */
                while (index < size) {
                    val linkId = linkIds[index]
                    if (index == 0) {
                        // The first link is looked up at the section safety's location. Its length
                        // and end point are cached for the walk and for later calls.
                        if (linkCache[linkId] == null) {
                            val pos = currentMids.sectionSafety.location.pos
                            val matched = networkLinkManager?.linkDatabase?.getLinkAt(linkId, pos)
                            if (matched == null) {
                                isError = true
                                break
                            }
                            val length = matched.length()
                            val endPoint = matched.endPoint()
                            linkCache[matched.id] = Pair(length, endPoint)
                            if (startLink.linkId == matched.id) {
                                overSpeedTemp = distFromS - currentMids.linkOffset
                                break
                            }

                            overSpeedTemp += length - currentMids.linkOffset
                        }
                        else {
                            val length = linkCache[linkId]?.first
                            if (length != null) {
                                if (startLink.linkId == linkId) {
                                    overSpeedTemp = distFromS - currentMids.linkOffset
                                    break
                                }

                                overSpeedTemp += length - currentMids.linkOffset
                            }
                        }
                    }
                    else if (linkCache[linkId] == null) {
                        // Each later link is looked up at the previous link's cached end point, so
                        // it depends on that link already being in the cache. A missing entry
                        // stops the walk with an error.
                        val pos = linkCache[linkIds[index - 1]]?.second

                        if (pos == null) {
                            isError = true
                            break
                        }

                        val matched = networkLinkManager?.linkDatabase?.getLinkAt(linkId, pos)
                        if (matched == null) {
                            isError = true
                            break
                        }

                        val length = matched.length()
                        val endPoint = matched.endPoint()
                        linkCache[matched.id] = Pair(length, endPoint)
                        if (startLink.linkId == matched.id) {
                            overSpeedTemp += distFromS
                            break
                        }

                        overSpeedTemp += length
                    }
                    else {
                        val length = linkCache[linkId]?.first
                        if (length != null) {
                            if (startLink.linkId == linkId) {
                                overSpeedTemp += distFromS
                                break
                            }

                            overSpeedTemp += length
                        }
                    }
                    index++
                }

                // Only a positive total is stored as lastMatch. An error, or the vehicle still
                // before the offset point, falls through to the final return.
                if (!isError && overSpeedTemp > 0) {
                    lastMatch = SectionDistance(overSpeedTemp, pathLength, currentMids.caughtTime, groupId)
                    return lastMatch
                }
            }
        }

        return if (returnLastMatch) lastMatch else null
    }

    /**
     * Reverses saveCurrentSection: it reads the stored string, Base64-decodes it, decrypts it, and
     * deserializes it into a CaughtRecord.
     */
    fun restoreCurrentSection() {
        try {
            // Nothing is stored, so there is nothing to restore.
            val stringData = KNSDK.appContext.getSharedPreferences("KNSectionCameraObserver", Context.MODE_PRIVATE).getString("KNSDK_caughtStartPoint", null) ?: return
            val dataContainer = KnMsgPack_DataContainer(KNSDK.certification?.secretKey)
            val inflated = dataContainer.decrypt(Base64.getDecoder().decode(stringData))
            var decoded: CaughtRecord? = null
            if (inflated != null) {
                val decoder = ByteReader(inflated)
                val offsetData = CaughtRecord(SegmentGuidance(), Calendar.getInstance(), null, -1)
                // deSerialize fills this record from the reader. The record is kept only when that
                // returns true.
                if (offsetData.deSerialize(decoder)) {
                    decoded = offsetData
                }
            }

            decoded?.let { record ->
                val calendar = Calendar.getInstance(Locale.getDefault())

                // A record younger than sectionTimeout becomes current and is mirrored. An older
                // one is discarded and its stored copy removed.
                if (TimeUtil.secondsBetween(calendar, record.caughtTime) <= sectionTimeout) {
                    currentSection = record
                    guidanceDriveData?.caughtRecord = record
                }
                else {
                    /* 오래전 갱신이라면 초기화 */
                    clearState()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Link id plus the distance along that link from its start. findSectionDistance measures the
     * vehicle's progress up to this position.
     */
    data class MatchedLinkInfo(val linkId: Long, val distFromS: Int)
}
