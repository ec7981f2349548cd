/*
 * Shows the guidance sections of a route as a vertical list, with a fold button and a route-change
 * button, and reports taps to `delegate`. `checkVisibility` and `layoutSubViews` read
 * `NaviStateHolder` to decide what is shown. The view is visible only in the `DriveSection` view
 * state. The fold button's top margin follows the status-bar inset, and `sectionVisible` picks the
 * portrait or landscape row layout. `createSectionItem` turns a `KNDirection` into a
 * `SectionInfoData` row. A row tap marks that row checked in `sectionItems`, copies the list into
 * the adapter, scrolls to it and sends its coordinates to the delegate.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.brisavik.knsdk.KNTrafficState
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.ui.databinding.KNSectionInfoViewBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNDirection
import com.brisavik.knsdk.livedata.StatusBarInsets
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.FoldButtonAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.RecyclerAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.SectionInfoData
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.ui.utils.getRgImgIdxWithRgCode
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView
import com.brisavik.knsdk.ui.view.KNTrafficLineView

internal class KNComponentSectionInfoView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : KNComponentView(context, attributeSet, defStyle) {

    lateinit var sectionList: RecyclerView

    /**
     * Must be assigned before a row is tapped or `scrollToSelected` runs. `layoutSubViews` calls
     * `scrollToSelected` whenever `routes` is non-null, so this list must be set by then.
     */
    lateinit var sectionItems: ArrayList<SectionInfoData>

    lateinit var foldButton: ConstraintLayout
    /**
     * Inflated and attached to this view while the properties are initialised, so the child views
     * exist before `initialize` looks them up.
     */
    private val binding: KNSectionInfoViewBinding = KNSectionInfoViewBinding.inflate(LayoutInflater.from(context), this, true)
    private var selectedIndex: Int = 0
    var routes: List<KNRoute>? = null
    var delegate: KNComponentSectionInfoViewDelegate? = null
    /**
     * Holds the last seen `sectionVisible` so that `checkVisibility` asks the delegate to refresh
     * only when that flag flips.
     */
    private var lastDriveState = true

    /**
     * The tap handler keeps a single selection by `order`. It replaces the adapter's list with the
     * same objects held in `sectionItems`, then rebinds every row.
     */
    private val adapter: SectionInfoAdapter = SectionInfoAdapter().also {
        it.setItemClickHandler { item ->
            val itemOrder = item.order
            // Every item whose `order` equals the tapped one is checked and all others are
            // cleared. If orders repeat, `scrollToSelected` goes to the first match.
            sectionItems.forEach { sectionItem -> sectionItem.checked = sectionItem.order == itemOrder }
            it.items.apply {
                clear()
                addAll(sectionItems)
            }
            it.notifyDataSetChanged()

            // auto scroll
            scrollToSelected(true)
            // The delegate gets the map position of the tapped section, built from its
            // `posX`/`posY`.
            delegate?.KNComponentSectionInfoViewSectionSelect(DoublePoint(item.posX, item.posY))
        }
    }

    //
    //  Fold button event
    //
    private fun onCloseClick(view: View?) {
        delegate?.KNComponentSectionInfoViewClose()
    }

    private fun onRouteChooseClick(view: View?) {
        // Sends the first entry of `routes`, so `routes` must be non-null and non-empty when this
        // layout is tapped.
        delegate?.KNComponentSectionInfoViewRouteSelect(routes!![0])
    }

    /**
     * In `DriveSection` this only ever makes `routeChooseBtn` visible; in any other view state it
     * hides the whole view and the route-change layout.
     */
    override fun checkVisibility() {
        val naviState = NaviStateHolder.naviViewState
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveSection -> {
                visibility = View.VISIBLE

                routes?.let {
                    if (it.size > 1) {
                        binding.routeChooseBtn.visibility = View.VISIBLE
                    }
                }

                // For example, if `sectionVisible` turns from true to false, the delegate
                // refreshes once and the new value is stored; later calls with no change do
                // nothing.
                if (lastDriveState != NaviStateHolder.sectionVisible) {
                    delegate?.KNComponentSectionInfoViewRefresh()
                    lastDriveState = NaviStateHolder.sectionVisible

                }
            }
            else -> {
                visibility = View.GONE
                binding.routeChooseLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Exposes the id of the route-change layout so that code outside this view can refer to it.
     */
    internal val selectRouteLayoutId: Int
        get() {
            return binding.routeChooseLayout.id
        }

    /**
     * The list and the fold button must be bound first, because `layoutSubViews` uses `foldButton`
     * and `scrollToSelected` uses `sectionList`.
     */
    override fun initialize() {
        val naviState = NaviStateHolder.naviViewState
        lastDriveState = NaviStateHolder.sectionVisible

        // 리스트
        sectionList = findViewById(R.id.sectioninfo_list)
        sectionList.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        sectionList.adapter = adapter

        // 접기 버튼
        foldButton = findViewById(R.id.btn_fold)
        foldButton.setOnClickListener { onCloseClick(it) }

        // 경로 변경 버튼
        binding.routeChooseLayout.setOnClickListener { onRouteChooseClick(it) }

        // refresh
        checkVisibility()
        // `layoutSubViews` runs `checkVisibility` again itself, so visibility is evaluated twice
        // during setup.
        layoutSubViews()

        // add accessibility
        ViewCompat.setAccessibilityDelegate(binding.routeChooseLayout, RecyclerAccessibilityDelegate())
        ViewCompat.setAccessibilityDelegate(binding.btnFold.foldRoot, FoldButtonAccessibilityDelegate())
    }

    /**
     * The fold button's top margin is 0 when `sectionVisible` is true. Otherwise it is the
     * status-bar top inset; for example, an inset of 24 px gives `topMargin` 24.
     */
    override fun layoutSubViews() {
        checkVisibility()
        val naviState = NaviStateHolder.naviViewState
        val statusInset = if (NaviStateHolder.sectionVisible) 0
        else StatusBarInsets.getTopInset(this)
        foldButton.layoutParams = (foldButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = statusInset
        }
        requestLayout()

        // Changes what `getItemViewType` returns, so rows bound after this use the portrait or
        // landscape layout.
        adapter.isPortrait = NaviStateHolder.sectionVisible

        // Only when routes are known does it jump to the checked row without animation. It shows
        // the route-change layout only for more than one route.
        routes?.let {
            scrollToSelected(false)
            if (it.size > 1) {
                binding.routeChooseLayout.visibility = View.VISIBLE
            }
            else {
                binding.routeChooseLayout.visibility = View.GONE
            }
        }

        // Sets the accessibility reading order so the fold control is read before the route-change
        // layout.
        binding.btnFold.sectioninfoFoldLayout.setAccessibilityTraversalBefore(binding.routeChooseLayout.id)
        binding.routeChooseLayout.setAccessibilityTraversalAfter(binding.btnFold.sectioninfoFoldLayout.id)
    }

    /**
     * Visibility is re-evaluated for the new configuration, and a refresh is requested only if the
     * view stays visible.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkVisibility()
        if (visibility == View.VISIBLE) {
            delegate?.KNComponentSectionInfoViewRefresh()
        }
    }

    /**
     * Re-applies every size and text size from dimension resources. Setting the adapter again
     * makes the list rebuild its rows with the new sizes.
     */
    override fun onDensityChanged() {
        foldButton.setSizeDimens(height = R.dimen.size_37_5)
        binding.btnFold.sectioninfoFoldBorderTop.setSizeDimens(height = R.dimen.size_0_5)
        binding.btnFold.sectioninfoFold.setTextSizeRes(R.dimen.size_14)
        binding.btnFold.sectioninfoFoldArrow.applyMargins(right = R.dimen.size_12_5)
        binding.btnFold.sectioninfoFoldBorderBottom.setSizeDimens(height = R.dimen.size_0_5)
        binding.sectioninfoListLeft.setSizeDimens(R.dimen.size_70)
        binding.sectioninfoBorderRight.setSizeDimens(width = R.dimen.size_0_5)
        binding.routeChooseBtn.setSizeDimens(height = R.dimen.size_55)
        binding.routeChooseBtn.setTextSizeRes(R.dimen.size_16)
        sectionList.adapter = adapter
    }

    override fun setComponentValue() {
        checkVisibility()
    }

    override fun setViewState() {
        layoutSubViews()
    }

    /**
     * Looks up the first checked item and does nothing if none is checked. The scroll is posted so
     * that it runs after pending layout passes.
     */
    fun scrollToSelected(smooth: Boolean) {
        val pos = sectionItems.indexOfFirst { it.checked }
        if (pos >= 0) {
            post {
                scrollToItem(smooth, pos)
            }
        }
    }

    /**
     * A smooth scroll uses `SectionSmoothScroller`; otherwise the list jumps straight to the
     * position.
     */
    private fun scrollToItem(smooth: Boolean, pos: Int) {
        if (smooth) {
            val smoothScroller = SectionSmoothScroller(context)
            smoothScroller.targetPosition = pos
            sectionList.layoutManager?.startSmoothScroll(smoothScroller)
        } else {
            sectionList.layoutManager?.scrollToPosition(pos)
        }
    }

    /**
     * `SNAP_TO_START` lines the target row up with the start of the list instead of scrolling only
     * until it becomes visible.
     */
    class SectionSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
        override fun getVerticalSnapPreference(): Int = SNAP_TO_START
    }

    //
    //  Adapter
    //

    fun createSectionItem(index: Int, size: Int, direction: KNDirection, trafficState: KNComponentView.TrafficState): SectionInfoData {
        // Builds one row from a direction. `index` becomes the row's order, and `size` is the
        // total count used to tell the first and last rows apart.
        val posX = direction.location.pos.x
        val posY = direction.location.pos.y
        // `nodeName` wins when present. Otherwise `directionNames` are joined with ", ", and an
        // empty leading value is dropped; for example, ["", "B"] gives "B" and ["A", "B"] gives
        // "A, B".
        val directionText = direction.nodeName ?: direction.directionNames?.fold("") { acc, s -> if (acc.isEmpty()) s else "$acc, $s" } ?: ""
        val roadName = direction.location.roadName ?: ""
        val speed = direction.location.trafficSpd
        // Builds only a drawable name; `bind` resolves it to an image at display time.
        val rgImgId = "arrow_section_${getRgImgIdxWithRgCode(direction.rgCode)}"
        val knTrafficState = direction.location.trafficSt
        // Unknown and blocked traffic both map to `NONE`, so neither gets a traffic colour.
        val stateEnum = when (knTrafficState) {
            KNTrafficState.KNTrafficState_Unknown, KNTrafficState.KNTrafficState_Blocked -> KNComponentView.TrafficState.NONE
            KNTrafficState.KNTrafficState_Red -> KNComponentView.TrafficState.RED
            KNTrafficState.KNTrafficState_Orange -> KNComponentView.TrafficState.ORANGE
            KNTrafficState.KNTrafficState_Yellow -> KNComponentView.TrafficState.YELLOW
            KNTrafficState.KNTrafficState_Blue -> KNComponentView.TrafficState.BLUE
        }

        // With `size` 3, indexes 0, 1 and 2 give `START`, `MID` and `END`. A single row gets
        // `START` because the index check comes first.
        val linePointState = when {
            index == 0 -> TrafficLinePointState.START
            index == size - 1 -> TrafficLinePointState.END
            else -> TrafficLinePointState.MID
        }
        // The passed `trafficState` is stored next to the state worked out from this direction's
        // own traffic.
        return SectionInfoData(index, posX, posY, directionText, roadName, speed, rgImgId, stateEnum, trafficState, linePointState)
    }

    class SectionInfoAdapter : RecyclerView.Adapter<SectionInfoAdapter.SectionItemViewHolder>() {

        /**
         * Set in `onCreateViewHolder` and used by `bind` to resolve drawables, so it always comes
         * from the list's parent.
         */
        lateinit var context: Context

        internal var onItemClick: ((SectionInfoData) -> Unit)? = null

        var isPortrait = true
        val portraitLayoutId = R.layout.view_section_info_item_portrait
        val landscapeLayoutId = R.layout.view_section_info_item_landscape

        val items = ArrayList<SectionInfoData>()

        inner class SectionItemViewHolder(itemView: View, private val onClick: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.sectioninfo_image)
            val trafficLine: KNTrafficLineView = itemView.findViewById(R.id.sectioninfo_state)
            val numberText: KNTextView = itemView.findViewById(R.id.sectioninfo_number)
            val directionText: KNTextView = itemView.findViewById(R.id.sectioninfo_direction)
            val roadText: KNTextView = itemView.findViewById(R.id.sectioninfo_road)
            val speedText: KNTextView = itemView.findViewById(R.id.sectioninfo_speed)
            val separator: View = itemView.findViewById(R.id.sectioninfo_separator)

            init {
                itemView.setOnClickListener { onItemClicked(it) }
            }

            private fun onItemClicked(view: View) {
                // The tap is ignored when the holder has no adapter position, for example while
                // its row is being removed.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onClick(pos)
                }
            }

            fun bind(item: SectionInfoData) {
                val rgImgResName = item.rgImgResName
                val bitmap = try {
                    // If the name cannot be resolved or decoded, the bitmap is null and the image
                    // keeps whatever it showed before.
                    val resourceId = context.resources.getIdentifier(rgImgResName, "drawable", context.packageName)
                    BitmapFactory.decodeResource(context.resources, resourceId)
                } catch (e: Exception) {
                    null
                }

                bitmap?.let { image.setImageBitmap(it) }
                // Order is zero-based, so order 0 shows as "1.".
                numberText.text = "${item.order + 1}."
                directionText.text = item.direction
                item.roadName.isNotEmpty().also { hasRoad ->
                    roadText.text = item.roadName
                    roadText.visibility = if (hasRoad) View.VISIBLE else View.GONE
                    separator.visibility = if (hasRoad) View.VISIBLE else View.GONE
                }
                speedText.text = "${item.speed}km/h"

                // The first row draws only the top segment and the last only the bottom one;
                // middle rows draw both. Each colour is the traffic enum's ordinal.
                when (item.trafficLinePointState) {
                    TrafficLinePointState.START -> {
                        trafficLine.setDrawMode(1)
                        trafficLine.setTopColor(item.prevTrafficState.ordinal)
                    }
                    TrafficLinePointState.MID -> {
                        trafficLine.setDrawMode(2)
                        trafficLine.setTopColor(item.prevTrafficState.ordinal)
                        trafficLine.setBottomColor(item.trafficState.ordinal)
                    }
                    TrafficLinePointState.END -> {
                        trafficLine.setDrawMode(3)
                        trafficLine.setBottomColor(item.trafficState.ordinal)
                    }
                }

                // Lets state-based text styling highlight the checked row.
                numberText.isSelected = item.checked
                directionText.isSelected = item.checked

                // 직접 호출해줘야 drawing 됨
                trafficLine.invalidate()
            }
        }

        override fun getItemCount() = items.size
        /**
         * The layout resource id doubles as the view type, so `onCreateViewHolder` can inflate
         * `viewType` directly.
         */
        override fun getItemViewType(position: Int) = if (isPortrait) {
            portraitLayoutId
        } else {
            landscapeLayoutId
        }

        override fun onBindViewHolder(holder: SectionItemViewHolder, position: Int) {
            // A position outside `items` leaves the holder unbound.
            holder.bind(items.getOrNull(position) ?: return)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionItemViewHolder {
            context = parent.context
            // The holder reports a position, and it is mapped to the current `items` entry before
            // the handler is called.
            return SectionItemViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) { position ->
                onItemClick?.invoke(items[position])
            }
        }

        /**
         * Only one handler is kept; a later call replaces the earlier one.
         */
        fun setItemClickHandler(handler: (SectionInfoData) -> Unit) {
            onItemClick = handler
        }
    }
}
