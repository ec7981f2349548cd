/*
 * Shows the upcoming turn during driving: an arrow image plus the distance to it, split into a
 * number and a unit, on a tinted panel. A new `direction` or location update flows through
 * `refreshDistance` or `setComponentValue` into the two text views. Orientation and dark-mode
 * changes run through `layoutSubViews` and `applyBackground`, which pick one of four prebuilt
 * drawables and apply a cached `ConstraintSet`. `initialize` must run first, because every other
 * method uses the inflated child at index 0 and the `lateinit` views and drawables it sets up.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.graphics.drawable.PaintDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import com.brisavik.knsdk.KNRGCode
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.NextDirectionBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNDirection
import com.brisavik.knsdk.livedata.ResourceHelper
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.NextDirectionAccessibilityDelegate
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.utils.getRgImgIdxWithRgCode
import com.brisavik.knsdk.ui.utils.roundOfDist
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView

internal class KNComponentNextDirectionView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0,
) : KNComponentView (context, attributeSet, defStyle) {

    /**
     * Current maneuver shown by the panel. The setter compares with `!=` (equals), so assigning an
     * equal value does nothing. Only a real change reloads the arrow and recomputes the distance.
     */
    internal var direction: KNDirection? = null
        set(value) {
            if (field != value) {
                field = value
                refreshDistance()
            }
        }
    
    /**
     * Nullable so it can be dropped in `onDetachedFromWindow`; `_binding` asserts non-null, so
     * reading it after detach throws.
     */
    private var binding: NextDirectionBinding? = null
    val _binding: NextDirectionBinding
        get() = binding!!

    /**
     * Set once in `initialize` from the binding. Reading these before `initialize` throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var imgView: AppCompatImageView
    private lateinit var distanceView: KNTextView
    private lateinit var unitView: KNTextView

    /**
     * One drawable per orientation and theme pair. All four are rebuilt whenever the colors or the
     * density change, so `applyBackground` only has to choose one.
     */
    private lateinit var rootBgPortraitBright: PaintDrawable
    private lateinit var rootBgPortraitDark: PaintDrawable
    private lateinit var rootBgLandscapeBright: PaintDrawable
    private lateinit var rootBgLandscapeDark: PaintDrawable

    /**
     * These hold color resource ids, not resolved colors. `createBackground` resolves them through
     * `ContextCompat.getColor`, and `setBackgroundColor` expects ids too.
     */
    private var backgroundColor: Int = R.color.primary_900
    private var darkBackgroundColor: Int = R.color.primary_dark_900

    companion object {
        /**
         * Shared by every instance through the companion object and keyed by (layout id,
         * isPortrait), so at most two entries exist for this layout. `onDensityChanged` clears it
         * for all instances at once.
         */
        val constraintSetCache: MutableMap<Pair<Int, Boolean>, ConstraintSet> = LinkedHashMap()
    }

    // Human-readable description of a route guidance code
    fun directionDescription(rgCode: KNRGCode): String {
        // The `when` is exhaustive over `KNRGCode` and returns a fixed literal per code.
        // `IndoorFromAdjacentParkingLot` and `IndoorRotationPoint` share the last literal. Adding
        // a new enum constant makes this fail to compile until a branch is added.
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

    private fun createBackground(rounded : Boolean, dark : Boolean): PaintDrawable {
        // Takes the context from the inflated child, so this must not be called before
        // `initialize` has run `addView`. Otherwise `getChildAt(0)` yields null and this line
        // throws.
        val context = getChildAt (0).context
        val colorValue = if (!dark) backgroundColor else darkBackgroundColor
        val paint = PaintDrawable(ContextCompat.getColor(context, colorValue)).apply {
            intrinsicWidth = ViewGroup.LayoutParams.MATCH_PARENT
            intrinsicHeight = ViewGroup.LayoutParams.MATCH_PARENT
            // `setCornerRadii` reads eight values as x/y pairs for top-left, top-right,
            // bottom-right and bottom-left. Only indices 4 and 5 are set, so only the bottom-right
            // corner is rounded. Callers pass `rounded = true` for the portrait drawables only.
            if (rounded) {
                val cornerRadius = context.resources.getDimension(R.dimen.size_4)
                setCornerRadii (floatArrayOf (0f, 0f, 0f, 0f, cornerRadius, cornerRadius, 0f, 0f))
            }
        }
        return paint
    }

    internal override fun initialize () {
        // Inflate View
        val view = LayoutInflater.from(context).inflate(R.layout.view_next_direction, this, false)
        addView (view)

        // `missingId` always holds the id looked up last. When a lookup fails and the nested `if`
        // chain falls through, the exception names exactly that view. For example, if the distance
        // view exists but the end line does not, the message reports `next_direction_end_line`.
        var missingId = R.id.next_direction_distance
        val distance = ViewBindings.findChildViewById<KNTextView>(view, missingId)
        if (distance != null) {
            missingId = R.id.next_direction_end_line
            if (ViewBindings.findChildViewById<View>(view, missingId) != null) {
                missingId = R.id.next_direction_img
                val img = ViewBindings.findChildViewById<AppCompatImageView>(view, missingId)
                if (img != null) {
                    // The layout root is assumed to be a `ConstraintLayout`. `layoutSubViews`
                    // relies on the same cast when it applies the constraint set.
                    val root = view as ConstraintLayout
                    ViewBindings.findChildViewById<View>(view, R.id.next_direction_mid_line)
                    ViewBindings.findChildViewById<View>(view, R.id.next_direction_top_line)
                    missingId = R.id.next_direction_unit
                    val unit = ViewBindings.findChildViewById<KNTextView>(view, missingId)
                    if (unit != null) {
                        binding = NextDirectionBinding(root, distance, img, unit)
                        imgView = _binding.nextDirectionImg
                        distanceView = _binding.nextDirectionDistance
                        unitView = _binding.nextDirectionUnit

                        // Built only after `addView` above, because `createBackground` reads the
                        // child's context.
                        rootBgPortraitBright = createBackground(true, false)
                        rootBgPortraitDark = createBackground(true, true)

                        rootBgLandscapeBright = createBackground(false, false)
                        rootBgLandscapeDark = createBackground(false, true)

                        isClickable = true
                        // Hides the panel at once, since `direction` and the location are normally
                        // not yet available.
                        checkVisibility()

                        ViewCompat.setAccessibilityDelegate(_binding.root, NextDirectionAccessibilityDelegate(this))
                        return
                    }
                }
            }
        }
        // Reached only when one of the required lookups returned null; `getResourceName` turns the
        // remembered id into its resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    private fun refreshDistance() {
        // Visibility is recomputed first, so clearing `direction` to null hides the panel even
        // though the rest of this method is then skipped.
        checkVisibility()

        // The arrow is loaded by name, "arrow_main_2_" followed by the index that
        // `getRgImgIdxWithRgCode` derives from the maneuver code. The distance texts are touched
        // only when a current location also exists; otherwise they keep their previous values.
        this.direction?.let { direction ->
            imgView.setImageBitmap(
                ResourceHelper.loadDrawableBitmap(context, "arrow_main_2_${getRgImgIdxWithRgCode(direction.rgCode)}")
            )

            curLocation?.let { curLocation ->
                getRemainDist(roundOfDist(curLocation.distToLocation(direction.location))).apply {
                    distanceView.text = this.first
                    unitView.text = this.second
                }
            }
        }
    }

    private fun applyBackground() {
        // Chooses among the four prebuilt drawables from the shared orientation and theme flags.
        // The drawables are swapped, never rebuilt, so switching theme or orientation allocates
        // nothing.
        val background = if (!NaviStateHolder.isLandscape && !NaviStateHolder.isDarkMode) {
            rootBgPortraitBright
        } else if (!NaviStateHolder.isLandscape && NaviStateHolder.isDarkMode) {
            rootBgPortraitDark
        } else if (NaviStateHolder.isLandscape && !NaviStateHolder.isDarkMode) {
            rootBgLandscapeBright
        } else if (NaviStateHolder.isLandscape && NaviStateHolder.isDarkMode) {
            rootBgLandscapeDark
        } else {
            null
        }

        // Applied to the inflated root, not to this view, so the panel's own background stays
        // untouched.
        background?.let {
            (getChildAt (0)).background = it
        }

    }

    internal override fun checkVisibility() {
        // Visibility
        val visibility = when (NaviStateHolder.naviViewState) {
            // Only these two drive states can show the panel, and only when both a current
            // location and a direction exist. Every other view state hides it regardless of data.
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                // The inner `let` returns `Unit` when `direction` is non-null and null otherwise,
                // so the whole expression is non-null only when both values are present.
                if (curLocation?.let { direction?.let {  } } != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            else -> {
                View.GONE
            }
        }
        this.visibility = visibility
    }

    /**
     * Refreshes only the distance texts; the arrow image stays as loaded by the last `direction`
     * change. This is the path that runs as the current location moves toward a fixed maneuver.
     */
    internal override fun setComponentValue() {
        checkVisibility()

        curLocation?.let { curLocation ->
            direction?.let { direction ->
                getRemainDist(roundOfDist(curLocation.distToLocation(direction.location))).apply {
                    distanceView.text = this.first
                    unitView.text = this.second
                }
            }
        }
    }

    internal override fun setViewState() {
        // View-state changes need the same work as a relayout: visibility, constraints and
        // background.
        layoutSubViews ()
    }

    /**
     * Order matters here. Visibility comes first, then constraints are applied to the inflated
     * root, then the background is set for the now-current orientation.
     */
    internal override fun layoutSubViews() {
        checkVisibility()

        val key =  Pair(R.layout.view_next_direction, !NaviStateHolder.isLandscape)

        // The first call per orientation clones the constraints from the layout resource as
        // resolved by the current context; later calls reuse that set. Example: the first portrait
        // pass stores the key (view_next_direction, true), and the next portrait pass reuses it
        // without reading the layout again.
        val cs = constraintSetCache.getOrPut(key) {
            ConstraintSet().also { it.clone(context, R.layout.view_next_direction) }
        }

        // Replaces the root's constraints wholesale, so any constraint changed at runtime on the
        // root is overwritten on every relayout.
        cs.applyTo(getChildAt(0) as ConstraintLayout)

        applyBackground()
    }

    /**
     * Only the background depends on the theme, so this skips the constraint and visibility work
     * that `layoutSubViews` does.
     */
    internal override fun setDarkMode() {
        applyBackground()
    }

    internal override fun setStatusBarHeight() {
    }

    internal override fun onDensityChanged() {
        // Cached sets hold dimensions resolved at the old density, so they are dropped. The next
        // `layoutSubViews` re-clones them from the layout.
        constraintSetCache.clear()

        // Sizes are read as pixel dimensions and applied in `COMPLEX_UNIT_PX`, so the text is not
        // scaled a second time.
        distanceView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelSize(R.dimen.size_26).toFloat()
        )

        unitView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimensionPixelSize(R.dimen.size_20).toFloat()
        )

        // The corner radius in `createBackground` comes from a dimension resource, so the
        // drawables are rebuilt to pick up the new density.
        rootBgPortraitBright = createBackground(true, false)
        rootBgPortraitDark = createBackground(true, true)
        rootBgLandscapeBright = createBackground(false, false)
        rootBgLandscapeDark = createBackground(false, true)

        applyBackground()
    }

    override fun onDetachedFromWindow () {
        super.onDetachedFromWindow()
        // Releases the binding on detach. The `lateinit` view fields still refer to the inflated
        // views, so the methods that use those fields keep working, but any read of `_binding`
        // throws.
        binding = null
    }

    /**
     * This is a two-argument overload, distinct from `View.setBackgroundColor(int)`. Both
     * arguments are color resource ids. It needs `initialize` to have run first, because
     * `createBackground` uses the inflated child. All four drawables are rebuilt so that a later
     * orientation or theme switch also uses the new colors.
     */
    public fun setBackgroundColor(aBgColor: Int, aBgDarkColor: Int) {
        backgroundColor = aBgColor
        darkBackgroundColor = aBgDarkColor

        rootBgPortraitBright = createBackground(true, false)
        rootBgPortraitDark = createBackground(true, true)
        rootBgLandscapeBright = createBackground(false, false)
        rootBgLandscapeDark = createBackground(false, true)

        // Applies the change at once instead of waiting for the next layout or theme change.
        applyBackground()
    }
}
