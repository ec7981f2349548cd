/*
 * Shows a blinking popup for the next route-guidance direction, with its icon, an optional tinted
 * lane arrow and the remaining distance. It appears only while driving, and only once that point
 * is within 350 m, or within 550 m when the current road is a highway. Assigning direction filters
 * out unwanted codes and then refreshes visibility and images, while setComponentValue recomputes
 * the distance from curLocation on each update. initialize must run first: it inflates the layout,
 * fills the lateinit views and subscribes three panel observers, which are removed again in
 * onDetachedFromWindow.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings
import com.brisavik.knsdk.KNFacilityType
import com.brisavik.knsdk.KNRGCode
import com.brisavik.knsdk.KNRGLaneColor
import com.brisavik.knsdk.KNRoadType
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.CurDirectionPopupBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNDirection
import com.brisavik.knsdk.livedata.loadDrawableBitmap
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.utils.getRgImgIdxWithRgCode
import com.brisavik.knsdk.ui.utils.roundOfDist
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView

/**
 * [KNComponentCurDirectionPopupView]
 * 350m(고속도로 550m) 이내의 경로안내점 표시
 */
class KNComponentCurDirectionPopupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : KNComponentView(context, attrs, defStyleAttr) {

    /**
     * Becomes null when the given direction is null, a start or goal code, or any code whose value
     * is at least the via code's value, so those points never show the popup; assigning a value
     * equal to the current filtered one returns before any redraw.
     */
    var direction: KNDirection? = null
        set(value) {
            val selectedDirection = when {
                value == null || value.rgCode == KNRGCode.KNRGCode_Start || value.rgCode == KNRGCode.KNRGCode_Goal || value.rgCode.value >= KNRGCode.KNRGCode_Via.value -> null
                else -> value
            }

            if (field == selectedDirection) return

            field = selectedDirection
            // checkVisibility runs before updateView, so it still judges with the distance to the
            // previous direction; updateView then recomputes distance for the new one when
            // curLocation is set.
            checkVisibility()
            updateView()
        }
    /**
     * Meters from curLocation to the direction's location as returned by distToLocation; it keeps
     * its last value while either is null, and checkVisibility treats 0 as not shown.
     */
    private var distance: Int = 0
    /**
     * True while the infinite blink runs, letting checkVisibility skip restarting an animation
     * that is already running.
     */
    private var isComponentAnimating = false
    private var componentAnimation: AlphaAnimation? = null
    private var binding: CurDirectionPopupBinding? = null
    private lateinit var distanceView: KNTextView
    private lateinit var arrowImgView: AppCompatImageView
    private lateinit var imgView: AppCompatImageView

    /**
     * Starting always cancels any previous animation and builds a fresh one that fades 0 to 1 over
     * 1000 ms and back, forever; stopping cancels it and clears it from child 0, the inflated
     * layout.
     */
    private fun setComponentAnimation(isStart: Boolean) {
        val animation = componentAnimation
        if (isStart) {
            animation?.cancel()

            componentAnimation = AlphaAnimation(0f, 1f).apply {
                duration = 1000L
                repeatMode = Animation.REVERSE
                repeatCount = Animation.INFINITE
            }
            getChildAt(0).startAnimation(componentAnimation)
        } else {
            animation?.cancel()
            getChildAt(0).clearAnimation()
        }
        isComponentAnimating = isStart
    }

    @Suppress("IfThenToSafeAccess")
    private fun updateArrowImage() {
        direction?.let {
            // No lane color means no arrow overlay; the early return leaves the main icon as set
            // by updateView.
            if (it.laneColor == KNRGLaneColor.KNRGLaneColor_None) {
                arrowImgView.visibility = View.GONE
                return
            }

            // ARGB literals with full alpha, chosen per lane color with a separate night value,
            // except LightGreen, which uses one value in both modes; any other color takes the
            // last pair, and toInt keeps the bit pattern for the tint.
            val color: Long =
                when (it.laneColor) {
                    KNRGLaneColor.KNRGLaneColor_Pink->if (!NaviStateHolder.isDarkMode) 0xFFF15B9F else 0xFFF57EB9
                    KNRGLaneColor.KNRGLaneColor_Green-> if (!NaviStateHolder.isDarkMode) 0xFF0AA056 else 0xFF02C764
                    KNRGLaneColor.KNRGLaneColor_LightGreen -> 0xFF8AD949
                    else -> if (!NaviStateHolder.isDarkMode) 0xFF0498FA else 0xFF03AFFC
                }

            val type = getRgImgIdxWithRgCode(it.rgCode).toString()
            // The arrow drawable name adds _arrow to the same rg image index used for the main
            // icon, so both images always match one rgCode.
            arrowImgView.setImageBitmap(context.loadDrawableBitmap("img_arrow_direction_${type}_arrow"))
            arrowImgView.imageTintList = ColorStateList.valueOf(color.toInt())
            arrowImgView.visibility = View.VISIBLE
        } ?: run {
            arrowImgView.visibility = View.GONE
        }
    }

    private fun updateView() {
        direction?.let {
            imgView.setImageBitmap(context.loadDrawableBitmap("img_arrow_direction_${getRgImgIdxWithRgCode(it.rgCode)}"))
            updateArrowImage()
            // Distance is refreshed only when a location is known; otherwise the label keeps its
            // previous text.
            curLocation?.let { location ->
                distance = location.distToLocation(it.location)
                updateRemainDistance()
            }
        }
        // Runs even when direction is null, so a dark-mode switch always reaches the label color.
        distanceView.setTextColor(if(NaviStateHolder.isDarkMode) Color.WHITE else Color.BLACK)
    }

    private fun updateRemainDistance(){
        // Indoor up-floor and down-floor facilities show 0 instead of the measured distance; every
        // shown caller checks curLocation for null before calling this.
        val meters = when {
            curLocation!!.facilityType == KNFacilityType.KNFacilityType_IndoorToUpFloor -> 0
            curLocation!!.facilityType == KNFacilityType.KNFacilityType_IndoorToDownFloor -> 0
            else -> distance
        }
        // The meters are rounded by roundOfDist, and getRemainDist returns a pair shown as first
        // directly followed by second, with no space.
        val remainDist = getRemainDist(roundOfDist(meters))
        distanceView.text = "${remainDist.first}${remainDist.second}"
    }

    override fun layoutSubViews() {
        // Top padding is twice topInset in portrait and 0 in landscape; bottom padding is the
        // size_10 dimension truncated to pixels.
        getChildAt(0).setPadding(0, if (NaviStateHolder.isLandscape) 0 else NaviStateHolder.topInset * 2, 0, resources.getDimension(R.dimen.size_10).toInt())
        // The end margin is adjusted only when the view sits in a ConstraintLayout; otherwise only
        // padding and visibility update.
        val layoutParams = layoutParams as? ConstraintLayout.LayoutParams

        layoutParams?.let {
            val viewMode = NaviStateHolder.naviViewState

            var marginEnd = 0
            // Only portrait DriveNormal moves the popup clear of side panels: a visible large
            // panel takes size_138 when folded or size_224 when open, otherwise a visible small
            // panel takes size_160. Every other case resets marginEnd to 0.
            if (viewMode == KNNaviViewState.DriveNormal && !NaviStateHolder.isLandscape) {
                when (NaviStateHolder.isLargePanelVisible.value) {
                    true -> {
                        marginEnd = resources.getDimension(
                            if (NaviStateHolder.isLargePanelFolded.value) R.dimen.size_138 else R.dimen.size_224
                        ).toInt()
                    }

                    false -> {
                        if (NaviStateHolder.isSmallPanelVisible.value) {
                            marginEnd = resources.getDimension(R.dimen.size_160).toInt()
                        }
                    }
                }
            }

            it.marginEnd = marginEnd
            // Reassigning layoutParams makes the view request a new layout with the changed
            // margin.
            this.layoutParams = it
        }

        checkVisibility()
    }

    /**
     * Reapplies size, top margin and padding resources to the distance label so they follow the
     * new density; does nothing before initialize or after detach, while binding is null.
     */
    override fun onDensityChanged() {
        binding?.run {
            curDirectionPopupDistance.setSizeDimens(R.dimen.size_150)
            curDirectionPopupDistance.applyMargins(top = R.dimen.size_2)
            curDirectionPopupDistance.setPaddingRes(R.dimen.size_35)
        }
    }

    /**
     * Inflates without attaching and then adds the result, so the layout becomes child 0, which
     * the padding and animation code reach through getChildAt(0).
     */
    override fun initialize() {
        val view = LayoutInflater.from(
            context
        ).inflate(R.layout.view_cur_direction_popup, this, false)
        addView(view)

        // every required child view must exist; otherwise report the first missing id
        var missingId = R.id.cur_direction_arrow_img
        val arrowImg = ViewBindings.findChildViewById<AppCompatImageView>(view, missingId)
        if (arrowImg != null) {
            missingId = R.id.cur_direction_img_layout
            if (ViewBindings.findChildViewById<ConstraintLayout>(view, missingId) != null) {
                missingId = R.id.cur_direction_popup_distance
                val distanceText = ViewBindings.findChildViewById<KNTextView>(view, missingId)
                if (distanceText != null) {
                    missingId = R.id.cur_direction_popup_guideline
                    if (ViewBindings.findChildViewById<Guideline>(view, missingId) != null) {
                        missingId = R.id.cur_direction_popup_img
                        val popupImg = ViewBindings.findChildViewById<AppCompatImageView>(view, missingId)
                        if (popupImg != null) {
                            // missingId always holds the id being checked, so the exception names
                            // the first absent view; the guideline and image layout are only
                            // checked for presence and are not kept in the binding.
                            binding = CurDirectionPopupBinding(view as ConstraintLayout, arrowImg, distanceText, popupImg).also {
                                distanceView = it.curDirectionPopupDistance
                                arrowImgView = it.curDirectionArrowImg
                                imgView = it.curDirectionPopupImg
                            }

                            // Any panel visibility or fold change recomputes the end margin
                            // through layoutSubViews.
                            NaviStateHolder.isSmallPanelVisible.run {
                                addObserver(smallPanelObserver)
                            }
                            NaviStateHolder.isLargePanelVisible.run {
                                addObserver(largePanelObserver)
                            }
                            NaviStateHolder.isLargePanelFolded.run {
                                addObserver(largePanelFoldedObserver)
                            }

                            checkVisibility()
                            updateView()
                            return
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its full resource name for the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * Example: on a highway with distance 500 the popup is visible and blinking; the same distance
     * on any other road type exceeds 350, so it is hidden and the animation stopped. A distance of
     * 0 also hides it.
     */
    override fun checkVisibility() {
        var visibility = View.GONE
        when(NaviStateHolder.naviViewState){
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                val location = curLocation
                val visibilityThreshold =
                    if (location?.roadType == KNRoadType.KNRoadType_Highway) 550 else 350
                if (location != null && direction != null && distance > 0 && distance <= visibilityThreshold) {
                    // Skipping the restart while already blinking keeps repeated location updates
                    // from resetting the fade cycle.
                    if (componentAnimation == null || !isComponentAnimating) {
                        setComponentAnimation(true)
                    }
                    visibility = View.VISIBLE
                }else{
                    setComponentAnimation(false)
                }
            }
            else -> {
                setComponentAnimation(false)
            }
        }
        setVisibility(visibility)
    }

    /**
     * All three observers ignore the new value and recompute the layout from NaviStateHolder's
     * current state.
     */
    private val smallPanelObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            layoutSubViews()
        }
    }

    private val largePanelObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            layoutSubViews()
        }
    }

    private val largePanelFoldedObserver = object : ValueObserver<Boolean> {
        override fun onChanged(value: Boolean) {
            layoutSubViews()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        NaviStateHolder.isSmallPanelVisible.run {
            removeObserver(smallPanelObserver)
        }
        NaviStateHolder.isLargePanelVisible.run {
            removeObserver(largePanelObserver)
        }
        NaviStateHolder.isLargePanelFolded.run {
            removeObserver(largePanelFoldedObserver)
        }

        // Dropping binding turns onDensityChanged into a no-op; the lateinit view fields still
        // refer to the old views.
        binding = null
    }

    override fun setStatusBarHeight() {
        // pass
    }

    override fun setViewState() {
        layoutSubViews()
    }

    override fun setDarkMode() {
        updateView()
    }

    /**
     * Called on each value update: visibility is checked first with the previously computed
     * distance, and the new distance then only updates the label text.
     */
    override fun setComponentValue() {
        checkVisibility()

        curLocation?.let { location->
            direction?.let { direction->
                distance = location.distToLocation(direction.location)
                updateRemainDistance()
            }
        }
    }
}
