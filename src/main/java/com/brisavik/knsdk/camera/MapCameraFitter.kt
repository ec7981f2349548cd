/*
 * Computes a camera target and zoom that fit a map region's bounds into the visible screen area,
 * then hands the result to the map control manager. Both public entry points gather the region's
 * bounds, return early when there are none, and only center on the first bound when fitting is off
 * or the region has no routes. Otherwise they take the extremes of all bounds plus any explicit
 * target, derive a zoom from that extent relative to the projected screen area built by
 * createScreenTransform, and raise it where needed. The final camera is applied through a posted
 * callback, delayed 250 ms while the active renderer is busy, which keeps the original tilt and
 * bearing.
 */
package com.brisavik.knsdk.camera

import android.graphics.RectF
import android.telephony.TelephonyManager
import android.util.TypedValue
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.matrix.MatrixUtils
import com.brisavik.knsdk.projection.Projection
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMapControlManager
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no state besides the control manager, so every call recomputes bounds, projection and zoom
 * from scratch and reads the current renderer, view rect and zoom at call time.
 */
internal class MapCameraFitter(
    private val mapControlManager: KNMapControlManager) {

    /**
     * Extra factor applied to the first-pass scales in fitCamera, leaving room around the bounds;
     * the recomputed scales skip it.
     */
    private val marginScale = 1.1f
    /**
     * Divisor that turns a bound's extent in map units into the projected size compared with the
     * screen area; fitCameraAnimated scales it by the bearing before dividing.
     */
    private val baseScale = 1.95f

    // Fits the camera to the region's merged map bounds; without fitting (or for a single bound of a region
    // without routes) it only centers on the first bound.
    fun fitCamera(updated: KNMapCameraUpdate, original: KNMapCameraUpdate, fitToBounds: Boolean) {
        val update = updated.camera

        val mbrRange = ArrayList<MBR>()

        // An explicit rect in the update wins over the whole view rect, so callers can fit into a
        // sub-area of the map view.
        val screenRect = update.rect ?: mapControlManager.viewRect
        // Nothing is computed or moved when no renderer is active.
        mapControlManager.activeRenderer() ?: return

        update.region?.also { region ->
            region.getMergeImageMapMBR(screenRect)?.also { mbrs ->
                mbrRange.addAll(mbrs)
            }
        }

        // A region without merged bounds, or no region at all, leaves the camera untouched.
        if (mbrRange.isEmpty()) {
            return
        }

        mbrRange.trimToSize()

        // && binds tighter than ||, so every call with fitToBounds false takes this path, and a
        // fitted call takes it only for a single bound with an empty route list.
        if (mbrRange.size < 2 && update.region?.routes?.isEmpty() == true || !fitToBounds) {
            // A negative target coordinate means no target was given, so the center of the first
            // bound is used; for a bound from (100, 200) to (300, 400) the center is (200, 300).
            val centerX = if (update.target.x < 0) (mbrRange[0].max.x + mbrRange[0].min.x) / 2f else update.target.x
            val centerY = if (update.target.y < 0) (mbrRange[0].max.y + mbrRange[0].min.y) / 2f else update.target.y
            // A zoom of zero or less in the update keeps the current zoom.
            val zoom = if (update.zoom > 0f) update.zoom else mapControlManager.zoom
            mapControlManager.moveCamera(
                cameraUpdate = KNMapCameraUpdate.Creator.targetTo(FloatPoint(centerX, centerY)).zoomTo(zoom),
                withUserLocation = false,
                useNorthHeadingMode = false)
            return
        }


        if (update.target.x >= 0 && update.target.y >= 0) {
            // The target is added as a zero-size bound so the extremes found below always include
            // it.
            mbrRange.add(
                MBR(
                    IntPoint(update.target.x.toInt(), update.target.y.toInt()),
                    IntPoint(update.target.x.toInt(), update.target.y.toInt())))
        }
        // The copy is sorted four times, once per edge, to find the bound reaching furthest in
        // each direction; the original list keeps its order.
        val sortedByMbr = ArrayList(mbrRange)

        Collections.sort(sortedByMbr, mbrMinXComparator)

        val minXBoundaryLimitedBounds = sortedByMbr[0]

        Collections.sort(sortedByMbr, mbrMaxXComparator)

        val maxXBoundaryLimitedBounds = sortedByMbr[mbrRange.size - 1]

        Collections.sort(sortedByMbr, mbrMinYComparator)

        val minYBoundaryLimitedBounds = sortedByMbr[0]

        Collections.sort(sortedByMbr, mbrMaxYComparator)

        val maxYBoundaryLimitedBounds = sortedByMbr[mbrRange.size - 1]

        // Each edge takes max or min over both corners, so a bound whose min and max are swapped
        // still yields the right extreme; left holds the largest x and right the smallest, and top
        // the largest y, bottom the smallest.
        val left = max(maxXBoundaryLimitedBounds.min.x, maxXBoundaryLimitedBounds.max.x)
        val right = min(minXBoundaryLimitedBounds.max.x, minXBoundaryLimitedBounds.min.x)
        val top = max(maxYBoundaryLimitedBounds.min.y, maxYBoundaryLimitedBounds.max.y)
        val bottom = min(minYBoundaryLimitedBounds.max.y, minYBoundaryLimitedBounds.min.y)
        // Only left and top carry the rect's offset; right and bottom stay 0, which
        // createScreenTransform relies on.
        val baseRectangle = RectF(screenRect.left, screenRect.top, 0f, 0f)
        // isPoint is true, so the projection is sized from the rect's far corner rather than from
        // the display metrics.
        val screenTransform = createScreenTransform(true,
            FloatPoint(screenRect.width() + screenRect.left, screenRect.height() + screenRect.top),
            screenRect.width() + screenRect.left,
            screenRect.height() + screenRect.top, baseRectangle)

        // When both the rect and its projected area start at the top edge, the anchor y is taken
        // as 0 instead of the rect's top offset.
        val wrapedLocationTranslation = screenRect.top == 0f && screenTransform.first.top == 0f

        val pointOfUserFromBottom = FloatArray(2).also {
            it[0] = baseRectangle.left
            it[1] = if (wrapedLocationTranslation) {
                0f
            } else {
                baseRectangle.top
            }
        }

        // Example: top 2000 and bottom 1000 give a height of about 512.8; against a projected
        // screen height of 400 that is a heightScale of about 512.8 / 400 * 1.1 = 1.41.
        val height = (top - bottom).div(baseScale)
        val width = (left - right).div(baseScale)
        val widthScale = abs(width.div(screenTransform.first.width())) * marginScale
        val heightScale = abs(height.div(screenTransform.first.height())) * marginScale

        var cameraCenterToX = if (update.target.x >= 0f)
            update.target.x else
            (left + right).div(2f)

        var cameraCenterToY = if (update.target.y >= 0f)
            update.target.y else
            (top + bottom).div(2f)

        // The larger of the two ratios is taken so that both the width and the height of the
        // bounds fit on screen.
        var newCameraZoom = max(widthScale, heightScale)


        // Offset between the projected origin and the projected user anchor point
        val projection = screenTransform.second
        val originPoint = FloatPoint(0f, 0f).also {
            projection.project(0f, 0f, it)
        }
        // The copy keeps the projected origin, and the call then overwrites originPoint with the
        // projected anchor, so anchorPoint ends up as anchor minus origin.
        val originPointOfScreen = FloatPoint(originPoint.x, originPoint.y).also {
            projection.project(pointOfUserFromBottom[0], pointOfUserFromBottom[1], originPoint)
        }
        val anchorPoint = originPoint.minus(originPointOfScreen)

        val updatedRange = mutableListOf<MBR>()
        // The merged bounds are fetched again at the candidate zoom, since their extent can change
        // with zoom.
        update.region?.also { region ->
            region.getMergeImageMapMBR(screenRect, zoom = newCameraZoom)?.also { mbrs ->
                updatedRange.addAll(mbrs)
            }
        }
        var leftUpdated: Int
        val sortedUpdatedMbr = ArrayList(updatedRange)
        Collections.sort(sortedUpdatedMbr, mbrMinXComparator)

        val minXBoundaryLimitedBoundsUpdated = sortedUpdatedMbr[0]

        Collections.sort(sortedUpdatedMbr, mbrMaxXComparator)

        val maxXBoundaryLimitedBoundsUpdated = sortedUpdatedMbr[sortedUpdatedMbr.size - 1]

        Collections.sort(sortedUpdatedMbr, mbrMinYComparator)

        val minYBoundaryLimitedBoundsUpdated = sortedUpdatedMbr[0]

        Collections.sort(sortedUpdatedMbr, mbrMaxYComparator)

        val maxYBoundaryLimitedBoundsUpdated = sortedUpdatedMbr[sortedUpdatedMbr.size - 1]

        // Extremes of the second pass, computed the same way as in the first pass.
        leftUpdated = max(maxXBoundaryLimitedBoundsUpdated.min.x, maxXBoundaryLimitedBoundsUpdated.max.x)
        val rightUpdated = min(minXBoundaryLimitedBoundsUpdated.max.x, minXBoundaryLimitedBoundsUpdated.min.x)
        val topUpdated = max(maxYBoundaryLimitedBoundsUpdated.min.y, maxYBoundaryLimitedBoundsUpdated.max.y)
        val bottomUpdated = min(minYBoundaryLimitedBoundsUpdated.max.y, minYBoundaryLimitedBoundsUpdated.min.y)

        // Only if the bounds at the candidate zoom reach past any first-pass edge are scales and
        // center recomputed.
        if (left < leftUpdated || rightUpdated < right || topUpdated > top || bottomUpdated < bottom) {

            val newHeight = (topUpdated - bottomUpdated).div(baseScale)
            val newWidth = (leftUpdated - rightUpdated).div(baseScale)
            // These scales leave out marginScale, and the final zoom takes the largest of the four
            // old and new scales, so it never drops below the first pass.
            val newWidthScale = abs(newWidth.div(screenTransform.first.width()))
            val newHeightScale = abs(newHeight.div(screenTransform.first.height()))

            // Without an explicit target the center moves to the middle of the second-pass
            // extremes.
            cameraCenterToX = if (update.target.x >= 0f)
                update.target.x else
                (leftUpdated + rightUpdated).div(2f)

            cameraCenterToY = if (update.target.y >= 0f)
                update.target.y else
                (topUpdated + bottomUpdated).div(2f)

            newCameraZoom = max(max(newWidthScale, widthScale), max(newHeightScale, heightScale))
        }


        // Zoom out further when the target lies far outside the fitted bounds
        if (update.target.x > 0 && update.target.y > 0) {
            val targetX = update.target.x - (left + right).div(2f)
            // The vertical offset is measured from a point one eighth of the scaled height above
            // the bounds' center.
            val targetY = update.target.y - (abs(height).div(8f) + (top + bottom).div(2f))

            val maxZoomChecker = floatArrayOf(0f, 0f)

            // Example: targetX 1000, screen width 200 and zoom 2 give (2000 + 400) / 400 = 6, so
            // the zoom grows to 12.
            if (abs(targetX) > screenTransform.first.width()) {
                maxZoomChecker[0] = ((abs(targetX).times(2)) + abs(
                    screenTransform.first.width() * newCameraZoom)).div(
                        abs(screenTransform.first.width() * newCameraZoom))
            }

            // The same growth factor is computed for the vertical axis when the target lies more
            // than one screen height away.
            if (abs(targetY) > screenTransform.first.height()) {
                maxZoomChecker[1] = (2 * abs(targetY) +
                        abs(screenTransform.first.height() * newCameraZoom))
                    .div(abs(screenTransform.first.height() * newCameraZoom))
            }

            // Only the larger of the two factors is applied; if neither axis exceeds the screen,
            // the zoom is unchanged.
            if (maxZoomChecker[0] > 0 || maxZoomChecker[1] > 0) {
                newCameraZoom *= abs(maxZoomChecker.max())
            }

            newCameraZoom = if (newCameraZoom < update.zoom)
                update.zoom else newCameraZoom
        }


        // Whatever path was taken, the zoom requested in the update acts as a floor.
        newCameraZoom = if (update.zoom > newCameraZoom) update.zoom else newCameraZoom
        // The center is shifted by the anchor offset only for adaptive scale or a rect starting at
        // the top; otherwise the factor 0 cancels the shift.
        val compensationValue = if ((mapControlManager.localDipUtils.isAdaptiveScale || screenRect.top == 0f)) 2f else 0f

        // Example: an anchor offset y of 5, compensation 2 and zoom 3 move the center y down by
        // 30.
        cameraCenterToX -= (anchorPoint.x * compensationValue) * newCameraZoom
        cameraCenterToY -= (anchorPoint.y * compensationValue) * newCameraZoom
        // A renderer that reports busy delays the update by 250 ms; with no renderer the
        // comparison with false fails and the delay is 0.
        mapControlManager.postDelayed({
            // animateOnly is false, so this path always moves the camera without animation and the
            // duration is unused.
            applyCameraUpdate(cameraCenterToX, cameraCenterToY, original, newCameraZoom, false, this@MapCameraFitter,
                0, false, false)
        }, if (mapControlManager.activeRenderer()?.busy?.get() == true)
            250 else
            0)
    }

    // Fits the camera to the region's screen bound, moving or animating it; without fitting (or for a region
    // without routes) it only centers on the bound.
    fun fitCameraAnimated(updated: KNMapCameraUpdate, duration: Long, animate: Boolean, allowMove: Boolean,
                          original: KNMapCameraUpdate, fitToBounds: Boolean, fixAngle: Boolean) {
        val update = updated.camera
        val mbrRange = ArrayList<MBR>()
        val screenRect = update.rect ?: mapControlManager.viewRect

        mapControlManager.activeRenderer() ?: return
        // A matrixHash of -1 makes the call a no-op.
        if (mapControlManager.activeRenderer()?.matrixHash != -1) {
            val baseRectangle = RectF(screenRect.left, screenRect.top, 0f, 0f)
            // isPoint is false, so the projection is sized from the display pixels and the passed
            // corner only feeds the projected extent.
            val screenTransform = createScreenTransform(
                false,
                FloatPoint(
                    screenRect.width() + screenRect.left,
                    screenRect.height() + screenRect.top
                ),
                screenRect.width() + screenRect.left,
                screenRect.height() + screenRect.top,
                baseRectangle
            )

            val isAdaptiveScale = mapControlManager.activeRenderer()?.dipConverter?.isAdaptiveScale ?: false
            val isFixedScale = mapControlManager.activeRenderer()?.dipConverter?.isFixed ?: false
            // The bound is taken at a fixed zoom of 0.5 and its four corners are projected;
            // sorting them by x and then by y gives an axis-aligned box, truncated to integers.
            update.region?.getScreenBound2(screenRect, 0.5f, mapControlManager, screenTransform.second)?.rect()?.also { mbr ->
                val projection = screenTransform.second
                arrayListOf(
                    projection.projectPoint(FloatPoint(mbr.left, mbr.top)),
                    projection.projectPoint(FloatPoint(mbr.right, mbr.top)),
                    projection.projectPoint(FloatPoint(mbr.right, mbr.bottom)),
                    projection.projectPoint(FloatPoint(mbr.left, mbr.bottom))
                ).also { list ->
                    Collections.sort(list,pointXComparator)
                    val minX = list.first().x.toInt()
                    val maxX = list.last().x.toInt()
                    Collections.sort(list,pointYComparator)
                    val minY = list.first().y.toInt()
                    val maxY = list.last().y.toInt()
                    mbrRange.add(MBR(IntPoint(minX, minY), IntPoint(maxX, maxY)))
                }
            }

            // A region with no screen bound, or no region at all, leaves the camera untouched.
            if (mbrRange.isEmpty()) {
                return
            }

            mbrRange.trimToSize()

            // mbrRange holds a single bound here, so fitting depends only on whether routes are
            // empty and fitToBounds.
            if (update.region?.routes?.isEmpty() == true || !fitToBounds) {
                val centerX = if (update.target.x < 0) (mbrRange[0].max.x + mbrRange[0].min.x) / 2f else update.target.x
                val centerY = if (update.target.y < 0) (mbrRange[0].max.y + mbrRange[0].min.y) / 2f else update.target.y
                val zoom = if (update.zoom > 0f) update.zoom else mapControlManager.zoom
                // animate chooses an animated camera change with the given duration; otherwise the
                // camera is moved, and allowMove is passed as withUserLocation.
                if (animate) {
                    mapControlManager.animateCamera(
                        cameraUpdate = KNMapCameraUpdate.Creator
                            .targetTo(FloatPoint(centerX, centerY))
                            .zoomTo(zoom),
                        duration = duration,
                        withUserLocation = allowMove,
                        useNorthHeadingMode = fixAngle)
                } else {
                    mapControlManager.moveCamera(
                        cameraUpdate = KNMapCameraUpdate.Creator.targetTo(FloatPoint(centerX, centerY)).zoomTo(zoom),
                        withUserLocation = allowMove,
                        useNorthHeadingMode = fixAngle)
                }
                // When moving is not allowed, the fixAngle flag is still stored on the user
                // location.
                if (!allowMove) {
                    mapControlManager.userLocation.fixAngle = fixAngle
                }
                return
            }


            // The explicit target is appended as a zero-size bound so the extremes cover it.
            if (update.target.x >= 0 && update.target.y >= 0) {
                mbrRange.add(
                    MBR(
                        IntPoint(update.target.x.toInt(), update.target.y.toInt()),
                        IntPoint(update.target.x.toInt(), update.target.y.toInt())
                    )
                )
            }
            // Same edge search as in fitCamera: the copy is sorted once per edge and the extreme
            // bound is read from its first or last slot.
            val sortedByMbr = ArrayList(mbrRange)

            Collections.sort(sortedByMbr, mbrMinXComparator)

            val minXBoundaryLimitedBounds = sortedByMbr[0]

            Collections.sort(sortedByMbr, mbrMaxXComparator)

            val maxXBoundaryLimitedBounds = sortedByMbr[mbrRange.size - 1]

            Collections.sort(sortedByMbr, mbrMinYComparator)

            val minYBoundaryLimitedBounds = sortedByMbr[0]

            Collections.sort(sortedByMbr, mbrMaxYComparator)

            val maxYBoundaryLimitedBounds = sortedByMbr[mbrRange.size - 1]


            // left holds the largest x, right the smallest, top the largest y and bottom the
            // smallest, regardless of each bound's corner order.
            val left = max(maxXBoundaryLimitedBounds.min.x, maxXBoundaryLimitedBounds.max.x)
            val right = min(minXBoundaryLimitedBounds.max.x, minXBoundaryLimitedBounds.min.x)
            val top = max(maxYBoundaryLimitedBounds.min.y, maxYBoundaryLimitedBounds.max.y)
            val bottom = min(minYBoundaryLimitedBounds.max.y, minYBoundaryLimitedBounds.min.y)
            val wrapedLocationTranslation = screenRect.top == 0f && screenTransform.first.top == 0f
            val pointOfUserFromBottom = FloatArray(2).also {
                it[0] = baseRectangle.left
                it[1] = if (wrapedLocationTranslation) {
                    // With both bearings at 0, the anchor is raised a fraction of the rect height:
                    // 1200 px gives 60 on a phone (/20) and 30 on a tablet (/40).
                    if (mapControlManager.bearing == 0f && update.bearing == 0f)
                        screenRect.height() / if (mapControlManager.localDipUtils.isTablet) 40f else 20f
                    else 0f
                } else {
                    baseRectangle.top
                }
            }

            // -999 means no bearing was given in the update
            val theta = (if (update.bearing == -999f)
                mapControlManager.bearing else
                update.bearing).toDouble()

            // cos(theta) is clamped to [0.5, 1]: bearing 0 gives 1.95, 60 degrees gives 0.975, and
            // 90 or 180 degrees also give 0.975, so rotated maps get twice the scale.
            val bRange = min(1.0, kotlin.math.max(0.5, cos(Math.toRadians(theta)))).toFloat() * baseScale

            val height = (top - bottom).div(bRange)
            val width = (left - right).div(bRange)
            // Unlike fitCamera, these first-pass scales carry no extra margin.
            val widthScale = abs(width.div(screenTransform.first.width())) * marginScale.div(marginScale)
            val heightScale = abs(height.div(screenTransform.first.height())) * marginScale.div(marginScale)

            var cameraCenterToX = if (update.target.x >= 0f)
                update.target.x else
                (left + right).div(2f)

            var cameraCenterToY = if (update.target.y >= 0f)
                update.target.y else
                (top + bottom).div(2f)

            var newCameraZoom = max(widthScale, heightScale)


            // Offset between the projected origin and the projected user anchor point
            val projection = screenTransform.second
            val originPoint = FloatPoint(0f, 0f).also {
                projection.project(0f, 0f, it)
            }
            // The copy keeps the projected origin while the call overwrites originPoint with the
            // projected anchor, so anchorPoint is anchor minus origin.
            val originPointOfScreen = FloatPoint(originPoint.x, originPoint.y).also {
                projection.project(pointOfUserFromBottom[0], pointOfUserFromBottom[1], originPoint)
            }
            val anchorPoint = originPoint.minus(originPointOfScreen)

            // Only adaptive scale rechecks the bound at the candidate zoom; otherwise the
            // first-pass zoom is kept.
            if (isAdaptiveScale) {
                // Defaults to the first-pass extremes, so a missing bound leaves the check below
                // false.
                var targetRange = MBR(IntPoint(right, bottom), IntPoint(left, top))

                // The shared projection is recentered on the candidate camera before the bound is
                // projected; anchorPoint was already taken before this change.
                Projection.setCenter(screenTransform.second, FloatPoint(cameraCenterToX, cameraCenterToY), newCameraZoom)

                update.region?.getScreenBound2(screenRect, newCameraZoom, mapControlManager, screenTransform.second)?.also { bound ->
                    val updatedMBR = bound.rect()
                    // Only the top-left and bottom-right corners are projected here, not all four.
                    targetRange = MBR(
                        IntPoint(screenTransform.second.projectPoint(FloatPoint(updatedMBR.left, updatedMBR.top))),
                        IntPoint(screenTransform.second.projectPoint(FloatPoint(updatedMBR.right, updatedMBR.bottom)))
                    )
                }

                val leftUpdated = max(targetRange.min.x, targetRange.max.x)
                val rightUpdated = min(targetRange.max.x, targetRange.min.x)
                val topUpdated = max(targetRange.min.y, targetRange.max.y)
                val bottomUpdated = min(targetRange.max.y, targetRange.min.y)

                // Scales are recomputed only when the bound at the candidate zoom extends past a
                // first-pass edge; the final zoom is the largest of old and new scales.
                if (left < leftUpdated || rightUpdated < right || topUpdated > top || bottomUpdated < bottom) {
                    val newHeight = (topUpdated - bottomUpdated).div(baseScale)
                    val newWidth = (leftUpdated - rightUpdated).div(baseScale)
                    val newWidthScale = abs(newWidth.div(screenTransform.first.width()))
                    val newHeightScale = abs(newHeight.div(screenTransform.first.height()))

                    // Unlike fitCamera, the center keeps its first-pass value unless an explicit
                    // target is given.
                    cameraCenterToX = if (update.target.x >= 0)
                        update.target.x else
                        cameraCenterToX

                    cameraCenterToY = if ((update.target.y >= 0f))
                        update.target.y else
                        cameraCenterToY

                    newCameraZoom =
                        max(max(newWidthScale, widthScale), max(newHeightScale, heightScale))
                }
            }

            // Zoom out further when the target lies far outside the fitted bounds
            if (update.target.x > 0 && update.target.y > 0) {
                // Same growth as in fitCamera: an offset larger than one screen width or height
                // multiplies the zoom by (2 * offset + screen * zoom) / (screen * zoom).
                val targetX = update.target.x - (left + right).div(2f)
                val targetY = update.target.y - (abs(height).div(8f) + (top + bottom).div(2f))

                val maxZoomChecker = floatArrayOf(0f, 0f)

                if (abs(targetX) > screenTransform.first.width()) {
                    maxZoomChecker[0] = ((abs(targetX).times(2)) + abs(
                        screenTransform.first.width() * newCameraZoom
                    )).div(abs(screenTransform.first.width() * newCameraZoom))
                }

                if (abs(targetY) > screenTransform.first.height()) {
                    maxZoomChecker[1] = (2 * abs(targetY) + abs(
                        screenTransform.first.height() * newCameraZoom
                    )).div(abs(screenTransform.first.height() * newCameraZoom))
                }

                if (maxZoomChecker[0] > 0 || maxZoomChecker[1] > 0) {
                    newCameraZoom *= abs(maxZoomChecker.max())
                }

                newCameraZoom =
                    if (newCameraZoom < update.zoom) update.zoom else newCameraZoom
            }

            // The requested zoom in the update is a floor on every path.
            newCameraZoom = if (update.zoom > newCameraZoom) update.zoom else newCameraZoom

            // The anchor shift is doubled for adaptive scale or a rect at the top, applied once
            // for fixed scale, and dropped otherwise.
            val compensationValue =
                if ((isAdaptiveScale || screenRect.top == 0f)) 2f
                else {
                    if (isFixedScale) 1f
                    else 0f
                }

            cameraCenterToX -= (anchorPoint.x * compensationValue) * newCameraZoom
            cameraCenterToY -= (anchorPoint.y * compensationValue) * newCameraZoom

            // The angle flag is stored at once, before the delayed camera update runs.
            if (!allowMove) {
                mapControlManager.userLocation.fixAngle = fixAngle
            }
            // Delayed by 250 ms while the renderer reports busy, immediately otherwise or when
            // there is no renderer.
            mapControlManager.postDelayed(
                {
                    applyCameraUpdateLater(
                        cameraCenterToX,
                        cameraCenterToY,
                        original,
                        newCameraZoom,
                        animate,
                        this@MapCameraFitter,
                        duration,
                        allowMove,
                        fixAngle
                    )
                }, if (mapControlManager.activeRenderer()?.busy?.get() == true)
                    250 else
                    0
            )
        }
    }

    // Returns the usable screen area in projected units together with the projection used for it.
    private fun createScreenTransform(isPoint: Boolean, u: FloatPoint?, minx: Float, miny: Float, screenRect: RectF): Pair<RectF, Projection> {
        // userPoint receives the projected origin, and every edge below is measured relative to
        // it.
        val userPoint = FloatPoint(.0f, .0f)
        val dummyPoint = FloatPoint(.0f, .0f)
        // Display pixels size the projection only when isPoint is false.
        val screenWidth = mapControlManager.context.resources.displayMetrics.widthPixels.toFloat()
        val screenHeight = mapControlManager.context.resources.displayMetrics.heightPixels.toFloat()
        val isAdaptiveScale = mapControlManager.activeRenderer()?.dipConverter?.isAdaptiveScale ?: false
        mapControlManager.activeRenderer()

        // Factor that enlarges the projected extent when the screen is treated as wrapped.
        val dipFixedRatio = 1.1f

        var isWrapedScreen = false
        // The wrapped check applies only without adaptive scale; a scale other than 1.0 marks the
        // screen as wrapped.
        if (!isAdaptiveScale) {
            val applicationContext = KNSDK.appContext
            val resources = applicationContext.resources
            // Devices with a telephony manager of phone type NONE, and devices with no manager at
            // all, read the margin value from the dimension resource; other devices use 1.0.
            val scale = mapControlManager.localDipUtils.telephonyManager?.let {
                if(it.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                    val mapScaleValue = TypedValue()
                    resources.getValue(R.dimen.device_screen_margin_value, mapScaleValue, true)
                    mapScaleValue.float
                } else {
                    1.0f
                }
            } ?: run {
                val mapScaleValue = TypedValue()
                resources.getValue(R.dimen.device_screen_margin_value, mapScaleValue, true)
                mapScaleValue.float
            }
            if (scale != 1.0f) isWrapedScreen = true
        }
        val ponC = if(isWrapedScreen) dipFixedRatio else 1.0f
        // With isPoint true the projection is sized from u, which must then be non-null or the !!
        // throws.
        val projection = MatrixUtils.createProjection(if (isPoint) u!!.x else screenWidth,
            if (isPoint) u!!.y else screenHeight, mapControlManager.localDipUtils, 0f)
        projection.project(0f, 0f, userPoint)
        val targeterProjected = FloatPoint(.0f, .0f)
        projection.project(minx, miny, targeterProjected)
        // Each rect edge is projected on its own axis and measured from the projected origin.
        projection.project(screenRect.left, 0f, dummyPoint)
        val left = dummyPoint.x - userPoint.x
        projection.project(0f, screenRect.top, dummyPoint)
        val top = dummyPoint.y - userPoint.y
        // Callers pass right and bottom as 0, so those edges project onto the origin and come out
        // as 0.
        projection.project(screenRect.right, 0f, dummyPoint)
        val right = dummyPoint.x - userPoint.x
        projection.project(0f, screenRect.bottom, dummyPoint)
        val bottom = dummyPoint.y - userPoint.y

        // The projected corner is scaled by 1.1 on wrapped screens, then the right offset is
        // removed; example: a projected extent of 500 with ponC 1.1 and right 0 gives 550.
        val width = (targeterProjected.x - userPoint.x) * ponC - right
        val height = (targeterProjected.y - userPoint.y) * ponC - bottom
        // width and height go into RectF's right and bottom, so callers' width() and height()
        // return them minus the left and top offsets.
        return Pair(RectF(left, top, width, height), projection)
    }

    companion object {

        /**
         * Orders projected corners by x, then by y, to build an axis-aligned box from them.
         */
        private val pointXComparator = Comparator { p: FloatPoint, q: FloatPoint -> p.x.compareTo(q.x) }

        private val pointYComparator = Comparator { p: FloatPoint, q: FloatPoint -> p.y.compareTo(q.y) }

        /**
         * The min-corner comparators put the leftmost or lowest bound first, and the max-corner
         * ones put the rightmost or highest last.
         */
        private val mbrMinXComparator = Comparator { p: MBR, q: MBR -> p.min.x.compareTo(q.min.x) }

        private val mbrMinYComparator = Comparator { p: MBR, q: MBR -> p.min.y.compareTo(q.min.y) }

        private val mbrMaxXComparator = Comparator { p: MBR, q: MBR -> p.max.x.compareTo(q.max.x) }

        private val mbrMaxYComparator = Comparator { p: MBR, q: MBR -> p.max.y.compareTo(q.max.y) }

        /**
         * Builds the final camera from the computed center and zoom but keeps the original
         * update's tilt and bearing.
         */
        private fun applyCameraUpdate(cameraCenterToX: Float, cameraCenterToY: Float,
                                      original : KNMapCameraUpdate,
                                      newCameraZoom: Float,
                                      animateOnly: Boolean,
                                      fitter: MapCameraFitter,
                                      duration: Long,
                                      allowMove: Boolean,
                                      fixAngle: Boolean) {
            val updatedCamera = KNMapCameraUpdate.Creator
                .targetTo(FloatPoint(cameraCenterToX, cameraCenterToY))
                .tiltTo(original.camera.tilt)
                .bearingTo(original.camera.bearing)
                .zoomTo(newCameraZoom)

            // Animates or moves through the manager's Impl calls, passing the original update
            // along with the built one.
            if (animateOnly) fitter.mapControlManager.animateCameraImpl(updatedCamera, original, duration, allowMove, fixAngle) else fitter.mapControlManager.moveCameraImpl(updatedCamera, original, allowMove, fixAngle)

            // The renderer's move state is reset once the camera change has been issued.
            fitter.mapControlManager.activeRenderer()?.resetMoveState()
        }

        /**
         * Same steps as applyCameraUpdate; fitCameraAnimated reaches it with its animate,
         * duration, allowMove and fixAngle values.
         */
        private fun applyCameraUpdateLater(cameraCenterToX: Float, cameraCenterToY: Float,
                                           original : KNMapCameraUpdate,
                                           newCameraZoom: Float,
                                           animateOnly: Boolean,
                                           fitter: MapCameraFitter,
                                           duration: Long,
                                           allowMove: Boolean,
                                           fixAngle: Boolean) {
            val updatedCamera = KNMapCameraUpdate.Creator
                .targetTo(FloatPoint(cameraCenterToX, cameraCenterToY))
                .tiltTo(original.camera.tilt)
                .bearingTo(original.camera.bearing)
                .zoomTo(newCameraZoom)

            // animateOnly picks an animated change with the given duration over an immediate move.
            if (animateOnly) fitter.mapControlManager.animateCameraImpl(updatedCamera, original, duration, allowMove, fixAngle) else fitter.mapControlManager.moveCameraImpl(updatedCamera, original, allowMove, fixAngle)

            fitter.mapControlManager.activeRenderer()?.resetMoveState()
        }
    }
}
