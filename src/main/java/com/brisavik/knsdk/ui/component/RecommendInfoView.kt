/*
 * Builds the popup that recommends nearby fuel or charging stations while driving, and shows them
 * as pages in a ViewPager2 with up to three indicator dots. Assigning aroundInfoList starts the
 * flow: a null list hides the popup, an empty list shows the empty notice, and otherwise the ids
 * go to KNSDK.reqPoiDetail with an AroundInfoUpdater bound to this view. makeRecommendList turns a
 * detail result into at most three stations, each tagged with a KNRecommendDataCode.
 * checkVisibility decides what is shown, using the navigation view state, the current list and
 * isReadyForPopup. Taps on close, on the empty layout, on the first child and on add-via all clear
 * the list, and so does the hide timer.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import androidx.viewpager2.widget.ViewPager2
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiDetailInfo
import com.brisavik.knsdk.api.objects.KNPoiDetailResult
import com.brisavik.knsdk.ui.databinding.PopupInfoRecommendBinding
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNAroundInfo
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.AddViaButtonAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.AroundInfoAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.AroundInfoUpdater
import com.brisavik.knsdk.popupinfo.CloseButtonAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.recommendinfo.AroundInfoAdapter
import com.brisavik.knsdk.recommendinfo.HideTimerHost
import com.brisavik.knsdk.ui.view.KNHideTimerView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.util.Timer
import java.util.TimerTask

class RecommendInfoView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : KNComponentView(context, attrs, defStyleAttr), KNHideTimerView, HideTimerHost {

    constructor(context: Context) : this(context, null, 0)

    override var timer: Timer? = null
    override var timerTask: TimerTask? = null
    override val hideDelaySeconds: Long = 5000L
    /**
     * The hide timer is stopped on detach so that it cannot fire hideAction on a view that is no
     * longer in a window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopHideTimer()
    }
    override fun setViewState() {
        checkVisibility()
    }
    /**
     * Clearing the list goes through its setter, which calls checkVisibility, so the popup is
     * hidden with no other step.
     */
    override fun hideAction() {
        aroundInfoList = null
    }

    override fun closePopup() {
        aroundInfoList = null
    }

    private val binding = PopupInfoRecommendBinding.inflate(LayoutInflater.from(context), this)
    internal val pagerAdapter = AroundInfoAdapter()

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            setSelectDot(position)
        }
    }

    /**
     * Stays at -1 until the first page is selected, so the add-via click reads
     * pagerAdapter.getItem(-1) if it comes before any selection.
     */
    internal var selectedDot = -1
        private set

    var aroundInfoList: List<KNAroundInfo>? = null
        set(list) {
            // Assigning the same list again is a no-op, so it neither sends a second detail
            // request nor recomputes visibility.
            if (field == list) {
                return
            }
            field = list
            if (list == null) {
                checkVisibility()
                isReadyForPopup = false
                return
            }
            // The empty-notice text is chosen before the empty check so that it is ready whenever
            // that notice shows: LPG and electric cars get the charging text, and every other fuel
            // gets the oil text.
            binding.popupInfoRecommendEmptyTitle.text = when (NaviStateHolder.carFuel.value) {
                KNCarFuel.KNCarFuel_LPG,
                KNCarFuel.KNCarFuel_Electric -> context.getString(R.string.recommendinfo_empty_charging_text)

                else -> context.getString(R.string.recommendinfo_empty_oil_text)
            }
            if (list.isEmpty()) {
                setEmptyLayoutVisible(View.VISIBLE)
                return
            }
            val poiIds = mutableListOf<String>().apply {
                list.forEach { add(it.infoId) }
            }
            if (poiIds.isEmpty()) {
                setEmptyLayoutVisible(View.VISIBLE)
                return
            }
            // The result comes back through AroundInfoUpdater and not through this setter, so the
            // popup stays hidden until isReadyForPopup becomes true.
            KNSDK.reqPoiDetail(poiIds, AroundInfoUpdater(this))
        }

    var delegate: KNComponentPopupInfoSubViewDelegate? = null

    // Set once the popup has content (or the empty notice) to show
    internal var isReadyForPopup = false

    override fun initialize() {
        val viewPager = binding.viewPager
        viewPager.adapter = pagerAdapter
        pagerAdapter.listener = this
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
        // The first child of this view is the inflated root, so a tap anywhere on the popup that
        // no inner view handles also closes it.
        getChildAt(0).setOnClickListener { aroundInfoList = null }
        binding.popupInfoRecommendBtnAddVia.setOnClickListener {
            // Passes the station on the selected page to the delegate before clearing the list,
            // because clearing does not touch the adapter contents.
            delegate?.popupInfoSubViewWillAddVia(pagerAdapter.getItem(selectedDot), 7)
            aroundInfoList = null
        }
        binding.popupInfoRecommendBtnClose.setOnClickListener { aroundInfoList = null }
        binding.popupInfoRecommendEmptyLayout.setOnClickListener { aroundInfoList = null }
        binding.talkbackLayout.accessibilityDelegate = AroundInfoAccessibilityDelegate(this)
        ViewCompat.setAccessibilityDelegate(binding.popupInfoRecommendBtnClose, CloseButtonAccessibilityDelegate())
        ViewCompat.setAccessibilityDelegate(binding.popupInfoRecommendBtnAddVia, AddViaButtonAccessibilityDelegate())
    }

    override fun onDensityChanged() {
        binding.popupInfoRecommendTitle.applyMargins(start = R.dimen.size_16, top = R.dimen.size_20)
        binding.popupInfoRecommendTitle.setTextSizeRes(R.dimen.size_15)
        binding.popupInfoRecommendPageIndicator.applyMargins(end = R.dimen.size_16)
        binding.popupInfoRecommendPageIndicatorDot3.setSizeDimens(R.dimen.size_8, R.dimen.size_8)
        binding.popupInfoRecommendPageIndicatorDot2.setSizeDimens(R.dimen.size_8, R.dimen.size_8)
        binding.popupInfoRecommendPageIndicatorDot2.applyMargins(end = R.dimen.size_8)
        binding.popupInfoRecommendPageIndicatorDot1.setSizeDimens(R.dimen.size_8, R.dimen.size_8)
        binding.popupInfoRecommendPageIndicatorDot1.applyMargins(end = R.dimen.size_8)
        binding.popupInfoRecommendBtnConstraintLayout.setSizeDimens(height = R.dimen.size_48)
        binding.popupInfoRecommendBtnAddVia.applyMargins(top = R.dimen.size_0_5)
        binding.popupInfoRecommendBtnAddVia.setTextSizeRes(R.dimen.size_18)
        binding.popupInfoRecommendBtnClose.applyMargins(start = R.dimen.size_0_5, top = R.dimen.size_0_5)
        binding.popupInfoRecommendBtnClose.setTextSizeRes(R.dimen.size_18)
        binding.popupInfoRecommendEmptyIcon.setSizeDimens(R.dimen.size_32, R.dimen.size_32)
        binding.popupInfoRecommendEmptyIcon.applyMargins(bottom = R.dimen.size_5)
        binding.popupInfoRecommendEmptyTitle.applyMargins(top = R.dimen.size_5)
        binding.popupInfoRecommendEmptyTitle.setTextSizeRes(R.dimen.size_18)
        // Assigning the adapter again makes ViewPager2 rebuild its pages, so they pick up the new
        // dimension values set above.
        binding.viewPager.adapter = pagerAdapter
    }

    public override fun detachViewFromParent(view: View?) {
        super.detachViewFromParent(view)
        stopHideTimer()
        // Unregistering pairs with the registration in initialize, so a later initialize does not
        // leave two callbacks that both move the dots.
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
    }

    override fun layoutSubViews() {}

    override fun setComponentValue() {}

    override fun setDarkMode() {}

    override fun setStatusBarHeight() {}

    /**
     * Only VISIBLE does more than set the flag: it starts the hide timer, marks the popup ready
     * and shows it. Any other value just changes the empty layout and leaves the popup's own
     * visibility as it was.
     */
    internal fun setEmptyLayoutVisible(visible: Int) {
        binding.popupInfoRecommendEmptyLayout.visibility = visible
        if (binding.popupInfoRecommendEmptyLayout.visibility != View.VISIBLE) {
            return
        }
        startHideTimer()
        isReadyForPopup = true
        checkVisibility()
    }

    private fun setSelectDot(position: Int) {
        // The early return keeps repeated callbacks for the same page from reapplying the dot
        // states. Positions above 2 leave every dot unselected.
        if (selectedDot == position) {
            return
        }
        selectedDot = position
        binding.popupInfoRecommendPageIndicatorDot1.isSelected = selectedDot == 0
        binding.popupInfoRecommendPageIndicatorDot2.isSelected = selectedDot == 1
        binding.popupInfoRecommendPageIndicatorDot3.isSelected = selectedDot == 2
    }

    override fun checkVisibility() {
        // The popup can show only in the five drive states, and only when a list is set and
        // content or the empty notice is ready. Every other state forces GONE.
        val isVisible = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal,
            KNNaviViewState.DriveTouch,
            KNNaviViewState.DriveHighwayMode,
            KNNaviViewState.DriveFullRoute,
            KNNaviViewState.DriveSection -> aroundInfoList != null && isReadyForPopup

            else -> false
        }
        visibility = if (isVisible) View.VISIBLE else View.GONE
        // The delegate hears about changes only after the popup has first become ready, so hiding
        // it before any content arrived sends no callback.
        if (isReadyForPopup) {
            delegate?.popupInfoSubViewDidChangedVisibility(this, visibility == View.VISIBLE)
        }
    }

    // Picks at most three stations, each tagged with the reason it was recommended.
    fun makeRecommendList(result: KNPoiDetailResult): List<Pair<KNPoiDetailInfo, KNRecommendDataCode>> {
        // One slot for each code, indexed by KNRecommendDataCode.value, so each code holds at most
        // one station and every value must be below values().size. result.detailList must be
        // non-null, because !! throws on null.
        val recommended = arrayOfNulls<KNPoiDetailInfo>(KNRecommendDataCode.values().size)
        val infos: List<KNPoiDetailInfo> = result.detailList!!
            .mapNotNull { it.info }
            .filter { hasFuelOrChargerInfo(it) }

        for (i in infos.indices) {
            val poiId = infos[i].poiId
            // Distance is measured from curLocation to the location of the around-info entry whose
            // infoId equals the poiId. With no match or no current location the distance is -1,
            // and the filter below then drops the station.
            val top = aroundInfoList?.find { it.infoId == poiId }
            if (top != null) {
                val location = curLocation
                infos[i].distance = location?.distToLocation(top.location) ?: -1
            } else {
                infos[i].distance = -1
            }
        }

        val filtered = infos.filterTo(mutableListOf()) { it.distance > 0 }
        if (filtered.isNotEmpty()) {
            // Electric cars get one pick: the nearest station with a connector whose status is
            // "used" or "unused". If none has such a connector, the Dist slot stays null.
            if (NaviStateHolder.carFuel.value == KNCarFuel.KNCarFuel_Electric) {
                filtered.sortBy { it.distance }
                val dist = KNRecommendDataCode.DataCodeDist.value
                recommended[dist] = filtered.firstOrNull { it.placeType?.chargerConnector?.any { c -> c.status == "used" || c.status == "unused" } == true }
            } else {
                // After the price sort, filtered[0] is the cheapest station. A missing route
                // counts as short, the same as one under 20000.
                filtered.sortWith { a, b -> compareRecommend(a, b) }
                val route = KNSDK.sharedGuidance()?.trip?.curRoute
                // Routes shorter than 20 km do not get the "within 20 km" categories
                val isShortRoute = !(route != null && route.totalDist >= 20000)
                // Example for a 50 km route: A is 25 km away at 1500, B 8 km at 1600 and C 3 km at
                // 1700. A goes to Cost, and B, the cheapest within 20 km, goes to 20Cost. C is the
                // nearest and matches neither, so it gets Dist.
                if (filtered[0].distance > 20000) {
                    recommended[KNRecommendDataCode.DataCodeCost.value] = filtered[0]
                    val nearby = filtered.firstOrNull { it.distance <= 20000 }
                    if (nearby != null) {
                        recommended[KNRecommendDataCode.DataCode20Cost.value] = nearby
                    }
                } else if (isShortRoute) {
                    recommended[KNRecommendDataCode.DataCodeCost.value] = filtered[0]
                } else {
                    recommended[KNRecommendDataCode.DataCode20Cost.value] = filtered[0]
                }
                filtered.sortBy { it.distance }
                val idx20Cost = KNRecommendDataCode.DataCode20Cost
                // If the nearest station is already the price pick, its slot is replaced by the
                // combined cost-and-distance code, so no station appears twice. A 20Cost pick
                // moves to CostDist on short routes and to 20CostDist otherwise.
                if (filtered[0] == recommended[idx20Cost.value]) {
                    recommended[idx20Cost.value] = null
                    recommended[if (isShortRoute) KNRecommendDataCode.DataCodeCostDist.value else KNRecommendDataCode.DataCode20CostDist.value] = filtered[0]
                } else {
                    val idxCost = KNRecommendDataCode.DataCodeCost
                    if (filtered[0] == recommended[idxCost.value]) {
                        recommended[idxCost.value] = null
                        recommended[KNRecommendDataCode.DataCodeCostDist.value] = filtered[0]
                    } else {
                        recommended[KNRecommendDataCode.DataCodeDist.value] = filtered[0]
                    }
                }
            }
        }

        val outRecommended: MutableList<Pair<KNPoiDetailInfo, KNRecommendDataCode>> = mutableListOf()
        // Output follows slot index order, not rank. take(3) keeps the three lowest-indexed codes,
        // and an index that matches no code is tagged DataCodeNone.
        for (i2 in recommended.indices) {
            if (recommended[i2] != null) {
                outRecommended.add(Pair(recommended[i2]!!, KNRecommendDataCode.values().firstOrNull { it.value == i2 } ?: KNRecommendDataCode.DataCodeNone))
            }
        }
        return outRecommended.take(3)
    }

    internal fun updateDotVisibility(size: Int) {
        binding.popupInfoRecommendPageIndicator.visibility = View.VISIBLE
        binding.popupInfoRecommendPageIndicatorDot1.visibility = View.VISIBLE
        binding.popupInfoRecommendPageIndicatorDot2.visibility = View.VISIBLE
        // Size 1 hides the whole indicator, 2 hides the third dot and 3 shows it. Other sizes
        // leave the dots as they were. setSelectDot(0) does nothing if page 0 is already selected.
        when (size) {
            1 -> binding.popupInfoRecommendPageIndicator.visibility = View.GONE
            2 -> binding.popupInfoRecommendPageIndicatorDot3.visibility = View.GONE
            3 -> binding.popupInfoRecommendPageIndicatorDot3.visibility = View.VISIBLE
        }
        setSelectDot(0)
    }

    /**
     * A station counts only if it has a non-zero price for the car's fuel, or at least one charger
     * connector for electric cars. Every other fuel value rejects all stations.
     */
    fun hasFuelOrChargerInfo(detail: KNPoiDetailInfo): Boolean = when (NaviStateHolder.carFuel.value) {
        KNCarFuel.KNCarFuel_LPG -> detail.oilPrice?.priceL?.let { it != 0 } ?: false
        KNCarFuel.KNCarFuel_Diesel -> detail.oilPrice?.priceD?.let { it != 0 } ?: false
        KNCarFuel.KNCarFuel_Gasoline -> detail.oilPrice?.priceG?.let { it != 0 } ?: false
        KNCarFuel.KNCarFuel_Premium_Gasoline -> detail.oilPrice?.priceP?.let { it != 0 } ?: false
        KNCarFuel.KNCarFuel_Electric -> detail.placeType?.chargerConnector?.isNotEmpty() ?: false
        else -> false
    }

    // Cheaper price first (missing or zero prices last), then shorter distance.
    private fun compareRecommend(a: KNPoiDetailInfo, b: KNPoiDetailInfo): Int {
        val v1 = when (NaviStateHolder.carFuel.value) {
            KNCarFuel.KNCarFuel_LPG -> a.oilPrice?.priceL
            KNCarFuel.KNCarFuel_Diesel -> a.oilPrice?.priceD
            KNCarFuel.KNCarFuel_Gasoline -> a.oilPrice?.priceG
            KNCarFuel.KNCarFuel_Premium_Gasoline -> a.oilPrice?.priceP
            else -> null
        }
        val v2 = when (NaviStateHolder.carFuel.value) {
            KNCarFuel.KNCarFuel_LPG -> b.oilPrice?.priceL
            KNCarFuel.KNCarFuel_Diesel -> b.oilPrice?.priceD
            KNCarFuel.KNCarFuel_Gasoline -> b.oilPrice?.priceG
            KNCarFuel.KNCarFuel_Premium_Gasoline -> b.oilPrice?.priceP
            else -> null
        }
        // Equal prices, both null included, fall back to distance. For example 1600 against 1550
        // returns a positive value, so the 1550 station sorts first.
        return if (v1 == v2) {
            compareValues(a.distance, b.distance)
        } else if (v1 == null || v1 == 0) {
            1
        } else if (v2 == null || v2 == 0) {
            -1
        } else {
            compareValues(v1, v2)
        }
    }
}
