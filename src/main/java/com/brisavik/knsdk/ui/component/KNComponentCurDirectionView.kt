/*
 * Shows the next guidance maneuver as an arrow image, a direction name (in a plain text view and
 * in a marquee view) and a remaining distance with its unit. Assigning `direction` redraws through
 * `updateDirectionView`, which checks visibility, sets the image and name, and then calls
 * `updateDistanceView`; `setComponentValue` refreshes the distance and name on each location
 * update. `layoutSubViews` picks a ConstraintSet, text sizes and a width from `NaviStateHolder`'s
 * view state and touch flag, and caches the ConstraintSets in a map shared by all instances.
 * `initialize` must run before any update, because every lateinit view is assigned there.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import com.brisavik.knsdk.KNDirNameType
import com.brisavik.knsdk.KNFacilityType
import com.brisavik.knsdk.KNRGCode
import com.brisavik.knsdk.R
import com.brisavik.knsdk.databinding.ViewCurDirectionBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNDirection
import com.brisavik.knsdk.livedata.ResourceHelper
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.CurDirectionAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.utils.getRgImgIdxWithRgCode
import com.brisavik.knsdk.ui.utils.roundOfDist
import com.brisavik.knsdk.ui.view.KNMarqueeTextView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView

/**
 * Every visible state needs both `getCurLocation()` and `direction` to be non-null; whenever
 * either is missing, `checkVisibility` sets the view to GONE.
 */
class KNComponentCurDirectionView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(context, attributeSet, defStyle) {
    /**
     * Stays null until `initialize` builds it; reading `requireBinding` before then throws a
     * NullPointerException.
     */
    private var binding: ViewCurDirectionBinding? = null
    private val requireBinding get() = binding!!
    /**
     * These lateinit views are assigned only in `initialize`, so touching any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var layout: ConstraintLayout
    internal lateinit var imgView: AppCompatImageView
    internal lateinit var distanceView: KNTextView
    internal lateinit var unitView: KNTextView
    private lateinit var directionNameView: KNTextView
    private lateinit var directionMarqueeNameView: KNMarqueeTextView
    /**
     * Color resource ids, not color ints; `setDarkMode` resolves them through
     * `ContextCompat.getColor`.
     */
    private var bgColor = R.color.primary_800
    private var bgDarkColor = R.color.primary_dark_800
    /**
     * The setter skips equal values, so assigning a direction equal to the current one does not
     * redraw; any new value, including null, runs `updateDirectionView`.
     */
    internal var direction: KNDirection? = null
        set(value) {
            if (field != value) {
                field = value
                updateDirectionView()
            }
        }
    /**
     * When non-null, `setComponentValue` rebuilds the name from `getDirectionName` on every call
     * instead of only filling an empty name.
     */
    internal var indoorRoute: KNRoute? = null

    /**
     * Returns a fixed literal for each route guidance code. The `when` has no else branch, so a
     * new KNRGCode constant fails to compile until it gets a branch here;
     * IndoorFromAdjacentParkingLot and IndoorRotationPoint share one literal.
     */
    internal fun directionDescription(rgCode: KNRGCode): String {
        return when (rgCode) {
            KNRGCode.KNRGCode_Start -> "\ucd9c\ubc1c\uc9c0"
            KNRGCode.KNRGCode_Goal -> "\ubaa9\uc801\uc9c0"
            KNRGCode.KNRGCode_Via -> "\uacbd\uc720\uc9c0"
            KNRGCode.KNRGCode_Straight -> "\uc9c1\uc9c4"
            KNRGCode.KNRGCode_LeftTurn -> "\uc88c\ud68c\uc804"
            KNRGCode.KNRGCode_RightTurn -> "\uc6b0\ud68c\uc804"
            KNRGCode.KNRGCode_UTurn -> "\uc720\ud134"
            KNRGCode.KNRGCode_LeftDirection -> "\uc67c\ucabd \uc9c1\uc9c4"
            KNRGCode.KNRGCode_RightDirection -> "\uc624\ub978\ucabd \uc9c1\uc9c4"
            KNRGCode.KNRGCode_OutHighway -> "\uace0\uc18d\ub3c4\ub85c \ucd9c\uad6c"
            KNRGCode.KNRGCode_LeftOutHighway -> "\uc67c\ucabd \uace0\uc18d\ub3c4\ub85c \ucd9c\uad6c"
            KNRGCode.KNRGCode_RightOutHighway -> "\uc624\ub978\ucabd \uace0\uc18d\ub3c4\ub85c \ucd9c\uad6c"
            KNRGCode.KNRGCode_InHighway -> "\uace0\uc18d\ub3c4\ub85c \uc785\uad6c"
            KNRGCode.KNRGCode_LeftInHighway -> "\uc67c\ucabd \uace0\uc18d\ub3c4\ub85c \uc785\uad6c"
            KNRGCode.KNRGCode_RightInHighway -> "\uc624\ub978\ucabd \uace0\uc18d\ub3c4\ub85c \uc785\uad6c"
            KNRGCode.KNRGCode_OverPath -> "\uace0\uac00\ub3c4\ub85c \uc9c4\uc785"
            KNRGCode.KNRGCode_UnderPath -> "\uc9c0\ud558\ucc28\ub3c4 \uc9c4\uc785"
            KNRGCode.KNRGCode_OverPathSide -> "\uace0\uac00\ub3c4\ub85c \uc606\uae38"
            KNRGCode.KNRGCode_UnderPathSide -> "\uc9c0\ud558\ucc28\ub3c4 \uc606\uae38"
            KNRGCode.KNRGCode_Direction_1 -> "\ud55c\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_2 -> "\ub450\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_3 -> "\uc138\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_4 -> "\ub124\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_5 -> "\ub2e4\uc12f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_6 -> "\uc5ec\uc12f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_7 -> "\uc77c\uacf1\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_8 -> "\uc5ec\ub35f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_9 -> "\uc544\ud649\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_10 -> "\uc5f4\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_11 -> "\uc5f4\ud55c\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_Direction_12 -> "\uc5f4\ub450\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_1 -> "\ub85c\ud130\ub9ac \ud55c\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_2 -> "\ub85c\ud130\ub9ac \ub450\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_3 -> "\ub85c\ud130\ub9ac \uc138\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_4 -> "\ub85c\ud130\ub9ac \ub124\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_5 -> "\ub85c\ud130\ub9ac \ub2e4\uc12f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_6 -> "\ub85c\ud130\ub9ac \uc5ec\uc12f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_7 -> "\ub85c\ud130\ub9ac \uc77c\uacf1\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_8 -> "\ub85c\ud130\ub9ac \uc5ec\ub35f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_9 -> "\ub85c\ud130\ub9ac \uc544\ud649\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_10 -> "\ub85c\ud130\ub9ac \uc5f4\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_11 -> "\ub85c\ud130\ub9ac \uc5f4\ud55c\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RotaryDirection_12 -> "\ub85c\ud130\ub9ac \uc5f4\ub450\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_OutCityway -> "\ub3c4\uc2dc\uace0\uc18d\ub3c4\ub85c \ucd9c\uad6c"
            KNRGCode.KNRGCode_LeftOutCityway -> "\uc67c\ucabd \ub3c4\uc2dc\uace0\uc18d\ub3c4\ub85c \ucd9c\uad6c"
            KNRGCode.KNRGCode_RightOutCityway -> "\uc624\ub978\ucabd \ub3c4\uc2dc\uace0\uc18d\ub3c4\ub85c \ucd9c\uad6c"
            KNRGCode.KNRGCode_InCityway -> "\ub3c4\uc2dc\uace0\uc18d\ub3c4\ub85c \uc785\uad6c"
            KNRGCode.KNRGCode_LeftInCityway -> "\uc67c\ucabd \ub3c4\uc2dc\uace0\uc18d\ub3c4\ub85c \uc785\uad6c"
            KNRGCode.KNRGCode_RightInCityway -> "\uc624\ub978\ucabd \ub3c4\uc2dc\uace0\uc18d\ub3c4\ub85c \uc785\uad6c"
            KNRGCode.KNRGCode_ChangeLeftHighway -> "\uc67c\ucabd \uace0\uc18d\ub3c4\ub85c \uc9c4\uc785"
            KNRGCode.KNRGCode_ChangeRightHighway -> "\uc624\ub978\ucabd \uace0\uc18d\ub3c4\ub85c \uc9c4\uc785"
            KNRGCode.KNRGCode_InFerry -> "\ud398\ub9ac\ud56d\ub85c \uc785\uad6c"
            KNRGCode.KNRGCode_OutFerry -> "\ud398\ub9ac\ud56d\ub85c \ucd9c\uad6c"
            KNRGCode.KNRGCode_UnprotectedLeftTurn -> "\ube44\ubcf4\ud638 \uc88c\ud68c\uc804"
            KNRGCode.KNRGCode_Tunnel -> "\ud130\ub110 \uc9c4\uc785"
            KNRGCode.KNRGCode_TunnelSide -> "\ud130\ub110 \uc606\uae38"
            KNRGCode.KNRGCode_LeftTunnel -> "\uc67c\ucabd \ud130\ub110 \uc9c4\uc785"
            KNRGCode.KNRGCode_LeftTunnelSide -> "\uc67c\ucabd \ud130\ub110 \uc606\uae38"
            KNRGCode.KNRGCode_RightTunnel -> "\uc624\ub978\ucabd \ud130\ub110 \uc9c4\uc785"
            KNRGCode.KNRGCode_RightTunnelSide -> "\uc624\ub978\ucabd \ud130\ub110 \uc606\uae38"
            KNRGCode.KNRGCode_RoundaboutDirection_1 -> "\ud68c\uc804\uad50\ucc28\ub85c \ud55c\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_2 -> "\ud68c\uc804\uad50\ucc28\ub85c \ub450\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_3 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc138\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_4 -> "\ud68c\uc804\uad50\ucc28\ub85c \ub124\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_5 -> "\ud68c\uc804\uad50\ucc28\ub85c \ub2e4\uc12f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_6 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc5ec\uc12f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_7 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc77c\uacf1\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_8 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc5ec\ub35f\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_9 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc544\ud649\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_10 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc5f4\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_11 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc5f4\ud55c\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_RoundaboutDirection_12 -> "\ud68c\uc804\uad50\ucc28\ub85c \uc5f4\ub450\uc2dc \ubc29\ud5a5"
            KNRGCode.KNRGCode_LeftStraight -> "\uc67c\ucabd\uc73c\ub85c \uc9c1\uc9c4"
            KNRGCode.KNRGCode_RightStraight -> "\uc624\ub978\ucabd\uc73c\ub85c \uc9c1\uc9c4"
            KNRGCode.KNRGCode_Tollgate -> "\ud1a8\uac8c\uc774\ud2b8 \uc694\uae08\uc18c"
            KNRGCode.KNRGCode_NonstopTollgate -> "\ubb34\uc815\ucc28 \ud1a8\uac8c\uc774\ud2b8"
            KNRGCode.KNRGCode_JoinAfterBranch -> "\ubd84\uae30 \ud6c4 \ud569\ub958"
            KNRGCode.KNRGCode_LeftOverPath -> "\uc67c\ucabd \uace0\uac00\ub3c4\ub85c \uc9c4\uc785"
            KNRGCode.KNRGCode_LeftOverPathSide -> "\uc67c\ucabd \uace0\uac00\ub3c4\ub85c \uc606\uae38"
            KNRGCode.KNRGCode_RightOverPath -> "\uc624\ub978\ucabd \uace0\uac00\ub3c4\ub85c \uc9c4\uc785"
            KNRGCode.KNRGCode_RightOverPathSide -> "\uc624\ub978\ucabd \uace0\uac00\ub3c4\ub85c \uc606\uae38"
            KNRGCode.KNRGCode_LeftUnderPath -> "\uc67c\ucabd \uc9c0\ud558\ucc28\ub3c4 \uc9c4\uc785"
            KNRGCode.KNRGCode_LeftUnderPathSide -> "\uc67c\ucabd \uc9c0\ud558\ucc28\ub3c4 \uc606\uae38"
            KNRGCode.KNRGCode_RightUnderPath -> "\uc624\ub978\ucabd \uc9c0\ud558\ucc28\ub3c4 \uc9c4\uc785"
            KNRGCode.KNRGCode_RightUnderPathSide -> "\uc624\ub978\ucabd \uc9c0\ud558\ucc28\ub3c4 \uc606\uae38"
            KNRGCode.KNRGCode_IndoorEnterance -> "\uc8fc\ucc28\uc7a5 \uc9c4\uc785"
            KNRGCode.KNRGCode_IndoorExit -> "\uc8fc\ucc28\uc7a5 \uc9c4\ucd9c"
            KNRGCode.KNRGCode_IndoorToUpFloor -> "\uc8fc\ucc28\uc7a5 \uc0c1\uce35\uc774\ub3d9"
            KNRGCode.KNRGCode_IndoorToDownFloor -> "\uc8fc\ucc28\uc7a5 \ud558\uce35\uc774\ub3d9"
            KNRGCode.KNRGCode_IndoorToAdjacentParkingLot -> "\uc8fc\ucc28\uc7a5 \uc778\uc811\uc8fc\ucc28\uc7a5\uc73c\ub85c \uc9c4\ucd9c"
            KNRGCode.KNRGCode_IndoorFromAdjacentParkingLot,
            KNRGCode.KNRGCode_IndoorRotationPoint -> "\uc8fc\ucc28\uc7a5 \uc778\uc811\uc8fc\ucc28\uc7a5\uc5d0\uc11c \uc9c4\uc785"
        }
    }

    /**
     * Falls back in a fixed order: formatted `directionNames` if non-empty, else `nodeName`, else
     * the current location's `roadName`, else "". It calls `direction!!`, so callers must check
     * that `direction` is non-null first.
     */
    private fun getDirectionName(): String {
        return if (direction!!.directionNames.isNullOrEmpty()) {
            if (direction!!.nodeName.isNullOrEmpty()) {
                // If `getCurLocation()` is null, the safe call yields null, `isNullOrEmpty` is
                // true and the result is "", so the second `!!` runs only when a road name exists.
                if (getCurLocation()?.roadName.isNullOrEmpty()) "" else getCurLocation()!!.roadName!!
            } else direction!!.nodeName!!
        } else {
            // RGTypeName and GoalName names are joined as plain text; every other name type is
            // wrapped in a string resource template.
            if (
                direction!!.dirNameType == KNDirNameType.KNDirNameType_RGTypeName ||
                direction!!.dirNameType == KNDirNameType.KNDirNameType_GoalName
            ) {
                // Only the first two names are used; for ["A", "B", "C"] this branch yields "A, B"
                // and drops "C".
                if (direction!!.directionNames!!.size > 1)
                    String.format(
                        "%s, %s",
                        direction!!.directionNames!![0],
                        direction!!.directionNames!![1]
                    )
                else
                    String.format("%s", direction!!.directionNames!![0])
            } else {
                if (direction!!.directionNames!!.size > 1)
                    // The multiple template takes two arguments and the single template takes one,
                    // so the resources must keep those placeholder counts.
                    String.format(context.getString(R.string.cur_direction_name_multiple),
                        direction!!.directionNames!![0],
                        direction!!.directionNames!![1])
                else
                    String.format(context.getString(R.string.cur_direction_name_single),
                        direction!!.directionNames!![0])
            }
        }
    }

    /**
     * `checkVisibility` runs before the null check so that a cleared direction still hides the
     * view; the early return leaves the old image and texts in place.
     */
    fun updateDirectionView() {
        checkVisibility()
        if (direction == null)
            return
        // The bitmap name is the fixed prefix plus the index that `getRgImgIdxWithRgCode` derives
        // from the rgCode, so every index it can return needs a matching drawable.
        imgView.setImageBitmap(
            ResourceHelper.loadDrawableBitmap(
                context,
                "arrow_main_1_" + getRgImgIdxWithRgCode(direction!!.rgCode)
            )
        )

        val nameText = getDirectionName()
        // Both name views get the same text; the layout decides which one the user sees.
        TextBinder.bind(directionNameView, nameText)
        directionMarqueeNameView.text = nameText
        // Runs last so the distance matches the new direction; it returns without changes when
        // there is no current location.
        updateDistanceView()
    }

    /**
     * Measures from the current location to `direction.location`, rounds with `roundOfDist`, and
     * splits the result into number text and unit text; it does nothing if either the location or
     * the direction is null.
     */
    fun updateDistanceView() {
        if (getCurLocation() == null)
            return
        if (direction == null)
            return
        // For the two floor-change facility types the distance is forced to 0, so the view shows
        // zero while moving between floors whatever the horizontal offset.
        val distToLocation = if (getCurLocation()!!.facilityType == KNFacilityType.KNFacilityType_IndoorToUpFloor ||
            getCurLocation()!!.facilityType == KNFacilityType.KNFacilityType_IndoorToDownFloor
        )
            0
        else getCurLocation()!!.distToLocation(direction!!.location)
        // `getRemainDist` returns a pair whose first value is the number text and whose second is
        // the unit text.
        val remainTuple = getRemainDist(
            roundOfDist(distToLocation)
        )
        distanceView.text = remainTuple.first
        unitView.text = remainTuple.second
    }

    /**
     * NONE, SafetyTouch and SafetyNormal always hide the component; every other state shows it
     * only when both a location and a direction exist.
     */
    override fun checkVisibility() {
        val naviViewState = NaviStateHolder.naviViewState
        setVisibility(
            when (naviViewState) {
                KNNaviViewState.NONE -> GONE
                KNNaviViewState.SafetyTouch -> GONE
                KNNaviViewState.SafetyNormal -> GONE
                else -> {
                    if (getCurLocation() == null || direction == null)
                        GONE
                    else
                        VISIBLE
                }
            }
        )
    }

    /**
     * Inflates with attachToRoot false and then calls `addView`, which makes the inflated
     * ConstraintLayout child 0; `setDarkMode`, `setStatusBarHeight` and `layoutSubViews` all reach
     * it through `getChildAt(0)`.
     */
    override fun initialize() {
        val view = LayoutInflater.from(context).inflate(R.layout.view_cur_direction, this, false)
        addView(view)
        // The id looked up last is the one reported when a required child view is missing.
        var viewId = R.id.cur_direction_bottom_line
        // The labeled `run` returns null at the first missing child, and `viewId` still holds that
        // child's id, so the exception names it. The bottom line view is only checked for presence
        // and is not kept.
        binding = run findViews@{
            if (ViewBindings.findChildViewById<View>(view, viewId) == null) return@findViews null
            viewId = R.id.cur_direction_distance
            val distance = ViewBindings.findChildViewById<KNTextView>(view, viewId) ?: return@findViews null
            viewId = R.id.cur_direction_img
            val img = ViewBindings.findChildViewById<AppCompatImageView>(view, viewId) ?: return@findViews null
            // The cast throws ClassCastException if the layout's root is not a ConstraintLayout;
            // the root is then passed in two constructor positions.
            val root = view as ConstraintLayout
            viewId = R.id.cur_direction_marquee_name
            val marquee = ViewBindings.findChildViewById<KNMarqueeTextView>(view, viewId) ?: return@findViews null
            viewId = R.id.cur_direction_name
            val name = ViewBindings.findChildViewById<KNTextView>(view, viewId) ?: return@findViews null
            viewId = R.id.cur_direction_unit
            val unit = ViewBindings.findChildViewById<KNTextView>(view, viewId) ?: return@findViews null
            ViewCurDirectionBinding(root, distance, img, root, marquee, name, unit)
        } ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(viewId))
        // These copies let later code use the views without going through `requireBinding`.
        layout = requireBinding.curDirectionLayout
        imgView = requireBinding.curDirectionImg
        distanceView = requireBinding.curDirectionDistance
        unitView = requireBinding.curDirectionUnit
        directionNameView = requireBinding.curDirectionName
        directionMarqueeNameView = requireBinding.curDirectionMarqueeName
        // `resetMarquee` runs before sizing so that the new size applies from a fresh marquee
        // state.
        directionMarqueeNameView.apply {
            resetMarquee()
            // Applies the size in pixels to every child text view when it changed.
            val size = resources.getDimensionPixelSize(R.dimen.size_17).toFloat()
            // Unit 0 equals TypedValue.COMPLEX_UNIT_PX, so children get raw pixels; comparing
            // first skips resizing every child when unit and size already match.
            if (textSizeUnit != 0 || textSizeValue != size) {
                textSizeUnit = 0
                textSizeValue = size
                for (index in 0 until childCount) {
                    (getChildAt(index) as TextView).setTextSize(textSizeUnit, textSizeValue)
                }
            }
            setTextColor(Color.WHITE)
        }
        isClickable = true

        // Unless a direction and location were set before initialization, this hides the view
        // until data arrives.
        checkVisibility()

        // The delegate sits on the binding root and receives this component.
        ViewCompat.setAccessibilityDelegate(
            requireBinding.root,
            CurDirectionAccessibilityDelegate(this)
        )

        requestFocus()
    }

    /**
     * The key pairs the layout id with the touch flag, so (view_cur_direction, true) and
     * (view_cur_direction_touch, true) are separate entries. Each set is cloned from its layout
     * once and then reused, so edits made through `constrainHeight` stay on the cached instance.
     * This works because every caller sets the marquee height again before `applyTo`.
     */
    private fun getLayoutConstraintSet(layoutId: Int, isTouch: Boolean): ConstraintSet =
        constraintSetCache.getOrPut(layoutId to isTouch) {
            ConstraintSet().apply { clone(context, layoutId) }
        }

    /**
     * The order is padding, visibility, ConstraintSet and text sizes for the current state, then
     * the container width.
     */
    override fun layoutSubViews() {
        setStatusBarHeight()
        checkVisibility()

        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveSection,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveFullRoute -> {
                // Touch mode in drive states uses the touch layout without a height override and
                // leaves `maxLines` at its earlier value.
                if (NaviStateHolder.isTouch) {
                    getLayoutConstraintSet(
                        R.layout.view_cur_direction_touch,
                        isTouch = true
                    ).applyTo(getChildAt(0) as ConstraintLayout)
                } else {
                    getLayoutConstraintSet(
                        R.layout.view_cur_direction,
                        isTouch = false
                    ).run {
                        // The same cached non-touch set gets size_69 here and size_17 in the other
                        // branch, so the height is always set for the current state before
                        // `applyTo`.
                        constrainHeight(
                            R.id.cur_direction_marquee_name,
                            resources.getDimensionPixelSize(R.dimen.size_69)
                        )
                        applyTo(getChildAt(0) as ConstraintLayout)
                    }
                    // Non-touch drive states allow 3 name lines, other non-touch states allow 2,
                    // and touch mode keeps whatever was set last.
                    directionNameView.maxLines = 3
                }
                // Sizes are in pixels: size_25 and size_21 in drive states, against size_40 and
                // size_32 in the other states.
                distanceView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelOffset(R.dimen.size_25).toFloat()
                )
                unitView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelOffset(R.dimen.size_21).toFloat()
                )
            }
            else -> {
                // In this branch the touch flag still selects a separate cache entry for the same
                // layout, so touch and non-touch edits never share a set.
                getLayoutConstraintSet(R.layout.view_cur_direction, NaviStateHolder.isTouch).run {
                    if (!NaviStateHolder.isTouch) {
                        constrainHeight(
                            R.id.cur_direction_marquee_name,
                            resources.getDimensionPixelSize(R.dimen.size_17)
                        )
                    }
                    applyTo(getChildAt(0) as ConstraintLayout)
                }

                if (!NaviStateHolder.isTouch) {
                    directionNameView.maxLines = 2
                }
                distanceView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelOffset(R.dimen.size_40).toFloat()
                )
                unitView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelOffset(R.dimen.size_32).toFloat()
                )
            }
        }

        // Touch mode always spans the parent; otherwise the width is size_96 in drive states and
        // size_140 elsewhere. Assigning `layoutParams` back makes the new width take effect.
        val layoutParam = layout.layoutParams
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveSection,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveFullRoute -> {
                if (NaviStateHolder.isTouch)
                    layoutParam.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                else
                    layoutParam.width = resources.getDimensionPixelSize(R.dimen.size_96)
            }
            else -> {
                if (NaviStateHolder.isTouch)
                    layoutParam.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                else
                    layoutParam.width = resources.getDimensionPixelSize(R.dimen.size_140)
            }
        }
        layout.layoutParams = layoutParam
    }

    /**
     * The cached ConstraintSets hold pixel sizes from the old density, so the whole shared cache
     * is cleared for every instance and each set is cloned again on next use. The marquee and name
     * text sizes are then reapplied in pixels for the new density.
     */
    override fun onDensityChanged() {
        constraintSetCache.clear()
        val size = resources.getDimensionPixelSize(R.dimen.size_17).toFloat()
        directionMarqueeNameView.apply {
            if (textSizeUnit != 0 || textSizeValue != size) {
                textSizeUnit = 0
                textSizeValue = size
                for (index in 0 until childCount) {
                    (getChildAt(index) as TextView).setTextSize(textSizeUnit, textSizeValue)
                }
            }
        }
        directionNameView.setTextSizeRes(R.dimen.size_17)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Takes color resource ids and applies them at once through `setDarkMode`, which needs child
     * 0, so it must be called after `initialize`.
     */
    fun setBackgroundColor(aBgColor: Int, aBgDarkColor: Int) {
        bgColor = aBgColor
        bgDarkColor = aBgDarkColor
        setDarkMode()
    }

    /**
     * Returns after the visibility check when either the location or the direction is missing, so
     * no stale distance is computed.
     */
    override fun setComponentValue() {
        checkVisibility()
        if (getCurLocation() == null || direction == null)
            return

        updateDistanceView()
        // Outside indoor routes the road name only fills an empty name view, so a name set by
        // `updateDirectionView` is never overwritten here.
        if (indoorRoute == null) {

            if (directionNameView.text.isEmpty() && !getCurLocation()?.roadName.isNullOrEmpty()) {
                val roadName = getCurLocation()!!.roadName!!

                TextBinder.bind(directionNameView, getCurLocation()!!.roadName)
                directionMarqueeNameView.text = roadName
            }
        } else {
            // Indoor routes recompute the name on every update; IndoorEnterance and
            // IndoorFromAdjacentParkingLot blank it, and every other code uses the computed name.
            val name = getDirectionName()
            // The local copy shadows the property so that the `when` reads one non-null value.
            val direction = direction!!

            val directionName = when (direction.rgCode) {
                KNRGCode.KNRGCode_IndoorEnterance -> ""
                KNRGCode.KNRGCode_IndoorFromAdjacentParkingLot -> ""
                else -> {
                    name
                }
            }
            TextBinder.bind(directionNameView, directionName)
            directionMarqueeNameView.text = directionName
        }
    }

    /**
     * Switches the container background on `NaviStateHolder.isDarkMode` between the two stored color
     * resources.
     */
    override fun setDarkMode() {
        getChildAt(0).setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (NaviStateHolder.isDarkMode) bgDarkColor else bgColor
            )
        )
    }

    /**
     * Top padding equal to the status bar height keeps the content below it; left, right and
     * bottom padding are reset to 0.
     */
    override fun setStatusBarHeight() {
        getChildAt(0).setPadding(0, NaviStateHolder.statusBarHeight, 0, 0)
    }

    /**
     * A view-state change redoes the whole layout pass.
     */
    override fun setViewState() {
        layoutSubViews()
    }

    companion object {
        /**
         * Holds at most one ConstraintSet per (layout id, touch flag) key, shared by every
         * instance of this component; only `onDensityChanged` clears it.
         */
        val constraintSetCache = LinkedHashMap<Pair<Int, Boolean>, ConstraintSet>()
    }
}
