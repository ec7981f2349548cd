/*
 * Shows lane guidance during normal driving: the lane codes, the rounded distance to the lane
 * point, and a direction area. A tap on the lane codes can hand a lane issue report to the
 * delegate. Setting lane drives the flow: it updates visibility, pushes the lane codes and the
 * distance text, then calls layoutSubViews. layoutSubViews places the distance text either inside
 * the lane code view or beside the direction icon, and sets the end margin from the shared
 * NaviStateHolder flags. initialize must run to register the three state observers and the click
 * listener, and onDetachedFromWindow removes the observers again.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.ui.databinding.DriveLaneBinding
import com.brisavik.knsdk.guidance.knguidance.KNGuideState
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNLane
import com.brisavik.knsdk.listener.OnViewClickListener
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.utils.roundOfDist
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class KNDriveLaneView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : KNComponentView(context, attrs, defStyleAttr) {
    // Receives lane issue reports from the tap handler; when it is null, a tap still builds the
    // report data but nothing is sent.
    var delegate: KNDriveLaneViewDelegate? = null

    private val binding = DriveLaneBinding.inflate(LayoutInflater.from(context), this)

    var lane: KNLane? = null
        set(value) {
            // Work runs only when the new lane differs from the current one by equals, so
            // assigning the same lane again does not trigger a relayout.
            if (field != value) {
                field = value

                checkVisibility()
                // A lane without laneInfos still updates visibility and layout, but the old lane
                // codes and distance text stay on screen.
                lane?.laneInfos?.let {
                    binding.laneCodeView.setLaneCodes(it)
                    setComponentValue()
                }
                layoutSubViews()
            }
        }

    // Holds the lane location of the last report that was built. A tap builds new data only when
    // both its x and y differ from the current lane location, and a null value lets the first tap
    // through.
    private var lastReportedPoint: DoublePoint? = null

    // All three observers only rerun layoutSubViews, because each watched flag feeds the end
    // margin computed there.
    private val laneStateObserver =
        ValueObserver<Boolean> {
            layoutSubViews()
        }
    private val guideStateObserver =
        ValueObserver<Boolean> {
            layoutSubViews()
        }
    private val viewModeObserver =
        ValueObserver<Boolean> {
            layoutSubViews()
        }

    override fun checkVisibility() {
        val viewState = NaviStateHolder.naviViewState
        // The view is visible only in the DriveNormal state with a lane set. Every other case uses
        // GONE, so the view takes no layout space.
        visibility =
            when (viewState) {
                KNNaviViewState.DriveNormal -> (if (lane != null) View.VISIBLE else View.GONE)
                else -> View.GONE
            }
    }

    override fun setComponentValue() {
        // The previous distance text is left unchanged when there are no lane infos or no current
        // location.
        if (!lane?.laneInfos.isNullOrEmpty() && curLocation != null) {
            // The distance from the current location to the lane point is rounded, then
            // getRemainDist splits it into a pair whose two parts are joined with a space.
            getRemainDist(roundOfDist(curLocation!!.distToLocation(lane!!.location))).run {
                binding.laneDistText.text = "${first} ${second}"
            }
        }
    }

    override fun setViewState() {
        layoutSubViews()
    }

    // Observers registered here are removed in onDetachedFromWindow, so a view that is attached
    // again needs initialize to run again before it follows state changes.
    override fun initialize() {
        NaviStateHolder.laneShown.addObserver(laneStateObserver)
        NaviStateHolder.sectionShown.addObserver(guideStateObserver)
        NaviStateHolder.sectionExpanded.addObserver(viewModeObserver)

        binding.laneCodeView.setOnClickListener(
            object : OnViewClickListener() {
                override fun onViewClick() {
                    // In simulation mode the simulation guidance is read, so the report carries
                    // that trip's transId.
                    val guide =
                        if (NaviStateHolder.isSimulation) {
                            KNSDK.sharedSimulGuidance()
                        } else {
                            KNSDK.sharedGuidance()
                        }

                    var reportData: JSONObject? = null
                    // Reports are handled only during route guidance; in any other guide state the
                    // tap does nothing.
                    if (guide?.guideState == KNGuideState.KNGuideState_OnRouteGuide) {
                        if (lastReportedPoint?.x != lane!!.location.pos.x || lastReportedPoint?.y != lane!!.location.pos.y) {
                            // Any exception while building the report, such as a missing
                            // certification, trip or location, is swallowed and leaves reportData
                            // null.
                            try {
                                reportData =
                                    JSONObject().apply {
                                        put("cid", KNSDK.certification!!.cid)
                                        put("dataType", JSONObject.NULL)
                                        put("dist", curLocation!!.distToLocation(lane!!.location))
                                        put("service", JSONObject.NULL)
                                        // Local time is written as year, month, day, hour, minute
                                        // and second digits and stored as one 14-digit long.
                                        put(
                                            "timestamp",
                                            SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(System.currentTimeMillis()).toLong(),
                                        )
                                        put("transId", guide.trip!!.transId)
                                        put("type", 2)
                                        // x and y are the car's position truncated to Int, while
                                        // dist is measured to the lane point.
                                        put("x", curLocation!!.pos.x.toInt())
                                        put("y", curLocation!!.pos.y.toInt())
                                    }
                            } catch (_: Exception) {
                            }

                            // This is recorded after the try, so a failed build still blocks
                            // another report for the same lane point.
                            lastReportedPoint = DoublePoint(lane!!.location.pos.x, lane!!.location.pos.y)
                        }
                        // This is called on every tap during guidance, and it passes null when the
                        // lane point did not change or building failed.
                        delegate?.laneViewSendReportIssue(reportData)
                    }
                }
            },
        )

        checkVisibility()
    }

    override fun layoutSubViews() {
        checkVisibility()

        // The narrow threshold is twice size_57 plus size_52, and lanes take size_30 pixels each,
        // with zero lanes giving zero width. For example, if these resolved to 57, 52 and 30 px,
        // the threshold would be 166, so five lanes (150) would count as narrow and six (180)
        // would not.
        val narrowLaneRadius = resources.getDimension(R.dimen.size_57).toInt()
        val laneSpace = (lane?.laneInfos?.size ?: 0).let { if (it == 0) 0 else resources.getDimensionPixelSize(R.dimen.size_30) * it }
        val isNarrowLane = laneSpace < narrowLaneRadius * 2 + resources.getDimension(R.dimen.size_52).toInt()
        val laneCodeViewWidth = binding.laneCodeView.layoutParams.width
        // One ConstraintSet per layout id is cloned once and shared by every instance. Each call
        // rewrites every horizontal link of laneDistText, so earlier changes to the shared set do
        // not carry over.
        val constraints = constraintSetCache.getOrPut(R.layout.view_drive_lane) {
            ConstraintSet().also { it.clone(context, R.layout.view_drive_lane) }
        }

        // Copies the lane code view's current width into the set, so applyTo keeps that width.
        constraints.constrainWidth(binding.laneCodeView.id, laneCodeViewWidth)
        if (isNarrowLane) {
            // 거리 텍스트를 디렉션 아이콘 좌측에 배치
            constraints.connect(binding.laneDistText.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraints.connect(binding.laneDistText.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            constraints.connect(binding.laneDistText.id, ConstraintSet.END, binding.laneDirection.id, ConstraintSet.START)
            constraints.connect(binding.laneDistText.id, ConstraintSet.RIGHT, binding.laneDirection.id, ConstraintSet.LEFT)
            constraints.setHorizontalBias(binding.laneDistText.id, 1f)
        } else {
            // 거리 텍스트를 차선 정보 뷰 내부에 배치
            constraints.connect(binding.laneDistText.id, ConstraintSet.START, binding.laneCodeView.id, ConstraintSet.START)
            constraints.connect(binding.laneDistText.id, ConstraintSet.LEFT, binding.laneCodeView.id, ConstraintSet.LEFT)
            constraints.connect(binding.laneDistText.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraints.connect(binding.laneDistText.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            constraints.setHorizontalBias(binding.laneDistText.id, 0f)
        }
        constraints.applyTo(binding.rootLayout)

        (layoutParams as? ConstraintLayout.LayoutParams)?.let { params ->
            params.marginEnd =
                if (
                    NaviStateHolder.naviViewState == KNNaviViewState.DriveNormal &&
                    !NaviStateHolder.isDriveHidden
                ) {
                    // The margin is 0 outside DriveNormal or while the drive view is hidden.
                    // Otherwise an open section uses size_138 when expanded and size_224 when
                    // collapsed, then a shown lane uses size_160, and anything else gets 0.
                    if (NaviStateHolder.sectionShown.value) {
                        resources.getDimension(
                            if (NaviStateHolder.sectionExpanded.value) R.dimen.size_138 else R.dimen.size_224,
                        ).toInt()
                    } else if (NaviStateHolder.laneShown.value) {
                        resources.getDimension(R.dimen.size_160).toInt()
                    } else {
                        0
                    }
                } else {
                    0
                }
            // Assigning layoutParams again requests a new layout, so the changed margin takes
            // effect.
            layoutParams = params
        }
    }

    override fun setStatusBarHeight() {}

    override fun setDarkMode() {}

    // Cached sets hold dimensions resolved at the old density, so the cache is cleared and rebuilt
    // from the layout on the next layoutSubViews. The text size is reapplied for the same reason.
    override fun onDensityChanged() {
        constraintSetCache.clear()
        binding.laneDistText.setTextSizeRes(R.dimen.size_19)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        NaviStateHolder.laneShown.removeObserver(laneStateObserver)
        NaviStateHolder.sectionShown.removeObserver(guideStateObserver)
        NaviStateHolder.sectionExpanded.removeObserver(viewModeObserver)
    }

    companion object {
        /**
         * This cache is shared by every KNDriveLaneView in the process and keyed by layout
         * resource id.
         */
        private val constraintSetCache = mutableMapOf<Int, ConstraintSet>()
    }
}
