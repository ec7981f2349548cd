/*
 * Shows a small popup list of nearby POIs above a touch point on the map, and dismisses it on a
 * timer or on state changes. Setting poiAroundDataList is the single entry point. It posts a
 * position calculation, refills the RecyclerView adapter, and re-runs checkVisibility, which shows
 * the view and starts the hide timer only in drive or safety states. Clearing the property hides
 * it; the timer, an item tap, a layout change or a view-state change all clear it. A tap goes from
 * the view holder through PinSelectHandler to the adapter's onItemClick, which passes the item and
 * the stored category code to the delegate.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.ui.databinding.AroundPinListBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.applyPadding
import com.brisavik.knsdk.ui.manager.KNCategoryPoiCode
import com.brisavik.knsdk.ui.view.KNHideTimerView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView
import java.util.Timer
import java.util.TimerTask

/**
 * 지도 주변 poi 목록 view
 */
internal class KNComponentMapAroundPinListView
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) :
    KNComponentView(
        context,
        attributeSet,
        defStyle,
    ),
    KNHideTimerView {
    // Inflating with this as the parent attaches the layout directly to this view.
    private val binding: AroundPinListBinding = AroundPinListBinding.inflate(LayoutInflater.from(context), this)
    override var timer: Timer? = null
    override var timerTask: TimerTask? = null
    // Handed to KNHideTimerView through hideDelaySeconds; when the timer fires, hideAction clears
    // the data.
    private val hideDelayMillis = 5_000L

    /**
     * 지도애 노출되어 있는 poi pin들 데이터
     */
    var poiAroundDataList: Triple<IntPoint, List<KNPoiAroundData>, KNCategoryPoiCode>? = null
        set(value) {
            // Assigning an equal triple does nothing, so the popup is not repositioned and the
            // hide timer is not restarted; null over null is also a no-op.
            if (field != value) {
                field = value

                // The first element is the touch point used for placement and the second is the
                // list shown; the category code is read only when an item is tapped.
                value?.let {
                    showPoiAroundList(it.first, it.second)
                    // Before initialize runs, adapter is null, so the popup is positioned but its
                    // list stays empty.
                    adapter?.run {
                        items.clear()
                        items.addAll(it.second)
                        notifyDataSetChanged()
                    }
                }

                // Runs for null too, so clearing the data makes the view GONE.
                checkVisibility()
            }
        }

    /**
     * delegate
     */
    var delegate: KNComponentMapAroundPinListViewDelegate? = null

    /**
     * adapter
     */
    private var adapter: PoiAroundAdapter? = null

    override val hideDelaySeconds: Long
        get() = hideDelayMillis

    override fun startHideTimer() {
        // The qualified super call selects KNHideTimerView's default implementation.
        super<KNHideTimerView>.startHideTimer()
    }

    override fun stopHideTimer() {
        super<KNHideTimerView>.stopHideTimer()
    }

    override fun hideAction() {
        // Goes through the setter, so the view is hidden by checkVisibility.
        poiAroundDataList = null
    }

    /**
     * 지도 팝업 노출
     */
    private fun showPoiAroundList(
        touchPoint: IntPoint,
        dataList: List<KNPoiAroundData>,
    ) {
        // Posting defers the layout change to a later main-loop message, so it runs on the UI
        // thread after the current call returns.
        Handler(Looper.getMainLooper()).post {
            positionPopup(boundsView = this, touchPoint = touchPoint, dataList = dataList)
        }
    }

    /**
     * 팝업 위치 계산
     */
    private fun positionPopup(
        boundsView: View,
        touchPoint: IntPoint,
        dataList: List<KNPoiAroundData>,
    ) {
        val itemWidth = resources.getDimensionPixelSize(R.dimen.size_182)
        val itemHeight = resources.getDimensionPixelSize(R.dimen.size_40)
        val screenWidth =
            resources.displayMetrics.widthPixels
        val arrowHeight = resources.getDimensionPixelSize(R.dimen.size_5)
        // bgTop is the highest allowed top edge. In safety states it is size_5 plus size_70;
        // otherwise it is size_5 plus size_102 in landscape or plus the status bar height in
        // portrait.
        val bgTop =
            when (NaviStateHolder.naviViewState) {
                KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch ->
                    resources.getDimensionPixelSize(R.dimen.size_5) + resources.getDimensionPixelSize(R.dimen.size_70)

                else ->
                    resources.getDimensionPixelSize(R.dimen.size_5) + if (NaviStateHolder.isLandscape) {
                        resources.getDimensionPixelSize(R.dimen.size_102)
                    } else {
                        NaviStateHolder.statusBarHeight
                    }
            }
        val offsetX = itemWidth / 2
        // The popup's bottom sits two arrow heights above the touch point.
        val realY = touchPoint.y - arrowHeight * 2
        // Below five items the height fits every row plus size_2_5. With itemHeight h, three items
        // give 3h plus that extra. Five or more use the fixed size_180 height and the list
        // scrolls.
        val listHeight =
            if (dataList.size < 5) {
                itemHeight * dataList.size + resources.getDimensionPixelSize(R.dimen.size_2_5)
            } else {
                resources.getDimensionPixelSize(R.dimen.size_180)
            }
        // With itemWidth 182 and a touch at x=300, offsetX is 91, so left is 209 and right is 391.
        val rect = Rect(touchPoint.x - offsetX, realY - listHeight, touchPoint.x + offsetX, realY)
        val minMargin = arrowHeight
        val maxMargin = screenWidth - arrowHeight

        // The left clamp is applied before the right clamp, so the right clamp wins when the popup
        // is wider than the space between the margins.
        rect.left.let { left ->
            if (left < minMargin) {
                rect.offset(minMargin - left, 0)
            }
        }
        rect.right.let { right ->
            if (right > maxMargin) {
                rect.offset(-(right - maxMargin), 0)
            }
        }
        // A popup that ends above bgTop is pushed down to it.
        rect.top.let { top ->
            if (top < bgTop) {
                rect.offset(0, bgTop - top)
                // If that move made it cover the touch point, its top is moved to the touch Y, so
                // the list drops below the pin.
                if (rect.contains(touchPoint.x, touchPoint.y)) {
                    rect.offset(0, touchPoint.y - rect.top)
                }
            }
        }

        (boundsView.layoutParams as ConstraintLayout.LayoutParams).run {
            width = itemWidth
            // size_2_5 is added above and below the list height.
            height = listHeight + (resources.getDimension(R.dimen.size_2_5).toInt()) * 2
            // A value of 0 is ConstraintLayout's parent id, so the margins become offsets from the
            // parent's top-left corner.
            leftToLeft = 0
            topToTop = 0
            leftMargin = rect.left
            topMargin = rect.top

            // Reassigning layoutParams requests a new layout with the new margins.
            boundsView.layoutParams = this
        }
    }

    // region KNComponentView
    override fun initialize() {
        adapter = PoiAroundAdapter().apply {
            // The item and the category code are sent to the delegate, then the data is cleared,
            // which hides the popup.
            onItemClick = {
                delegate?.mapAroundPinListViewAroundPoiTouched(it, poiAroundDataList!!.third)

                poiAroundDataList = null
            }
        }
        binding.mapAroundPinList.run {
            layoutManager = LinearLayoutManager(context)
            adapter = this@KNComponentMapAroundPinListView.adapter
        }

        // The data is still null here, so the view starts out GONE.
        checkVisibility()
    }

    override fun setComponentValue() {
    }

    override fun layoutSubViews() {
        // Any relayout dismisses the popup, because its stored position would be out of date.
        poiAroundDataList = null
    }

    override fun setDarkMode() {
    }

    override fun setStatusBarHeight() {
    }

    override fun setViewState() {
        // A view-state change also dismisses the popup.
        poiAroundDataList = null
    }

    override fun onDensityChanged() {
        binding.mapAroundPinList.applyPadding(left = R.dimen.size_2, right = R.dimen.size_2, top = R.dimen.size_2, bottom = R.dimen.size_2)
        // Setting the same adapter again makes RecyclerView rebind every row with the new
        // density's resources.
        binding.mapAroundPinList.adapter = adapter
    }

    override fun checkVisibility() {
        visibility =
            when (NaviStateHolder.naviViewState) {
                KNNaviViewState.DriveNormal, KNNaviViewState.DriveTouch,
                KNNaviViewState.SafetyNormal, KNNaviViewState.SafetyTouch,
                ->
                    if (poiAroundDataList != null) {
                        // Every visible check calls startHideTimer, so each new data set restarts
                        // the countdown.
                        startHideTimer()

                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                else -> View.GONE
            }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Stopped so that hideAction does not run after the view has left the window.
        stopHideTimer()
    }
    // endregion

    class PoiAroundAdapter : RecyclerView.Adapter<PoiAroundAdapter.PoiViewHolder>() {
        /**
         * The outer view's setter fills this list directly.
         */
        val items = mutableListOf<KNPoiAroundData>()

        var onItemClick: ((KNPoiAroundData) -> Unit)? = null

        override fun getItemCount() = items.size

        override fun onBindViewHolder(
            holder: PoiViewHolder,
            position: Int,
        ) {
            val item = items[position]
            val isLast = position == items.lastIndex

            holder.apply {
                titleView.text =
                    if (item.name.orEmpty().isNotEmpty()) {
                        // Spaces, hyphens and slashes become their non-breaking or division-slash
                        // forms, so a line break never splits a name at those characters.
                        item.name.orEmpty().replace(" ", "\u00A0").replace("-", "\u2011").replace("/", "\u2215")
                    } else {
                        item.name.orEmpty()
                    }
                // The row divider is hidden under the last row only.
                bottomLine.visibility = if (isLast) View.GONE else View.VISIBLE
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): PoiViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_map_around_poi_list, parent, false)
            // The holder reports only a position; PinSelectHandler turns it into an item of this
            // adapter.
            return PoiViewHolder(view, PinSelectHandler(this))
        }

        inner class PoiViewHolder(view: View, private val click: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
            val titleView: KNTextView = itemView.findViewById(R.id.item_map_around_poi_list_title)
            val bottomLine: View = itemView.findViewById(R.id.item_map_around_poi_list_bottom_line)

            init {
                view.setOnClickListener {
                    val position = adapterPosition
                    // Clicks during removal or before layout report NO_POSITION and are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        click(position)
                    }
                }
            }
        }
    }
}
