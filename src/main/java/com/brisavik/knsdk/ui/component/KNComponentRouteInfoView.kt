/*
 * Shows one or two candidate routes with their remaining time, distance and toll, lets the user
 * highlight and pick one, and reports every choice to a KNComponentRouteInfoViewDelegate.
 * showRouteInfo fills both route rows, starts a five-second auto-close timer and takes focus so it
 * can catch the back key. Any click or traffic-mode change cancels that timer. The ordered route
 * list handed to the delegate is built from the stored routes and currentFirst, which
 * highlightRoute sets. Visibility and constraint layouts follow NaviStateHolder's view state and
 * orientation, and ConstraintSets are cached in a map shared by all instances; initialize attaches
 * the listeners, the observer and the accessibility delegates.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.RouteInfoBinding
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.guidance.knguidance.locationguide.KNGuide_Location
import com.brisavik.knsdk.livedata.StatusBarInsets
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.popupinfo.AlternateRouteAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.CurrentRouteAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.PrimaryRouteLabelAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.RouteChooseAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.SecondaryRouteLabelAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.ui.view.KNNaviViewState

class KNComponentRouteInfoView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(context, attributeSet, defStyle) {


    /**
     * Inflates the route rows directly into this view; binding.primaryRoute and
     * binding.secondaryRoute are the two row bindings used throughout.
     */
    internal val binding = RouteInfoBinding.inflate(LayoutInflater.from(context), this)

    // Fires after the auto-close delay set when the routes are shown
    private val handler: Handler = Handler(Looper.getMainLooper()) { message ->
        delegate?.KNComponentRouteInfoViewChangedRoute(false)
        true
    }
    var delegate: KNComponentRouteInfoViewDelegate? = null

    /**
     * Holds the routes last passed to showRouteInfo; the route getter reads it and assumes there
     * is at least one entry.
     */
    private var routes: List<KNRoute> = emptyList()
    /**
     * Set to the first route on every non-empty showRouteInfo; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var curRoute: KNRoute

    /**
     * Records the orientation the cached layouts were built for; it starts true, is reset from
     * NaviStateHolder.isLandscape in initialize, and checkVisibility compares against it to detect
     * a rotation.
     */
    private var cachedFlag: Boolean = true

    private val trafficObserver = object : ValueObserver<Boolean> {
        override fun onChanged(o: Boolean) {
            val booleanValue = o
            // Acts only while shown: it stops the auto-close timer, then passes the ordered route
            // list when traffic mode turns off, or null when it turns on.
            if (this@KNComponentRouteInfoView.isShown) {
                this@KNComponentRouteInfoView.cancelAutoClose()
                val listener: KNComponentRouteInfoViewDelegate? = this@KNComponentRouteInfoView.delegate
                if (listener != null) {
                    val routes = if (!booleanValue) route else null
                    listener.KNComponentRouteInfoViewTrafficMode(routes)
                }
            }
        }
    }

    /**
     * Cleared whenever routes are shown; if it is true when the view leaves the drive states,
     * checkVisibility fires KNComponentRouteInfoViewClosePopup once and clears it.
     */
    var closePopup: Boolean = false
    /**
     * True while the primary row is highlighted; it decides whether route lists routes[0] or
     * routes[1] first.
     */
    private var currentFirst: Boolean = true
    private var lastClickTime: Long = 0
    private val clickListener: View.OnClickListener = View.OnClickListener { v ->
        cancelAutoClose()
        // Highlighting updates currentFirst first, so the route list sent below already puts the
        // tapped row's route first.
        when (v) {
            binding.primaryRoute.buttonLayout, binding.primaryRoute.selectButton -> highlightRoute(
                true
            )
            binding.secondaryRoute.buttonLayout, binding.secondaryRoute.selectButton -> highlightRoute(
                false
            )
        }
        // Only ImageView sources also ask for section info; every click, whatever its source, then
        // reports a route selection.
        if (v is ImageView) {
            delegate?.KNComponentRouteInfoViewShowSectionInfo(route)
        }
        delegate?.KNComponentRouteInfoViewRouteSelect(route, false)
    }

    private val routeChooseClickListener: View.OnClickListener = View.OnClickListener { _ ->
        if (SystemClock.elapsedRealtime() - lastClickTime > 800) {
            delegate?.KNComponentRouteInfoViewChangedRoute(!currentFirst)
        }
        lastClickTime = SystemClock.elapsedRealtime()
    }

    /**
     * Gives an ordered view of routes. With two or more routes the highlighted one comes first and
     * any past index 1 are dropped; with one route it is a single-item list.
     */
    val route: List<KNRoute>
        get() = if (routes.size <= 1) {
            listOf(routes[0])
        } else if (currentFirst) {
            listOf(routes[0], routes[1])
        } else {
            listOf(routes[1], routes[0])
        }

    private fun setRouteInfo(value: List<KNRoute>) {
        // Skips the reassignment when the new list equals the current one by content.
        if (this.routes != value) {
            this.routes = value
        }

    }

    internal fun cancelAutoClose() {
        // Removes any pending what-0 message, the only kind this class posts, so the delayed close
        // never fires.
        handler.removeMessages(0)
    }

    fun showRouteInfo(aList: List<KNRoute>, location: KNGuide_Location?) {
        // Runs later on the view's message queue; with an empty list only the layout and highlight
        // steps run.
        post {
            closePopup = false
            if (aList.isNotEmpty()) {
                // Starts the five-second auto close before the rows are filled; clicks, traffic
                // changes and any state other than the two drive states cancel it.
                handler.removeMessages(0)
                handler.sendEmptyMessageDelayed(0, 5000L)
                setRouteInfo(aList)
                curRoute = routes[0]
                // Hidden first and shown again only if a second route reaches the loop, so a
                // single-route call leaves the alternate row hidden.
                binding.secondaryRoute.rootLayout.visibility = View.GONE
                for (index in 0 until routes.size) {
                    // Index 0 fills the primary row and every later index fills the secondary row,
                    // so with three routes the third would overwrite the second.
                    val item = if (index == 0) binding.primaryRoute else binding.secondaryRoute
                    item.pathName.text = if (index == 0) "\ud604\uc7ac\uacbd\ub85c" else "\ub300\uc548\uacbd\ub85c"
                    val routeLocation: KNLocation? = if (index == 0) {
                        location?.location
                    } else {
                        location?.locationForSecondaryRoute
                    }
                    val remainTime: Int
                    val remainDist: Int
                    val remainCost: Int
                    // Remaining values are measured from the route-specific location when guidance
                    // has one; otherwise the route's full totals are shown.
                    if (routeLocation != null) {
                        remainTime = routes[index].remainTimeFromLocation(routeLocation)
                        remainDist = routes[index].remainDistFromLocation(routeLocation)
                        remainCost = routes[index].remainCostFromLocation(routeLocation)
                    } else {
                        remainTime = routes[index].totalTime
                        remainDist = routes[index].totalDist
                        remainCost = routes[index].totalCost
                    }
                    // Seconds become whole minutes. Under an hour one number is shown, otherwise
                    // hours and leftover minutes; for example, 4500 s gives 75 minutes, shown as 1
                    // and 15.
                    val minutes = remainTime / 60
                    item.destinfoTime.text = if (minutes < 60) {
                        String.format("%d\ubd84", minutes)
                    } else {
                        String.format("%d\uc2dc\uac04 %d\ubd84", minutes / 60, minutes % 60)
                    }
                    // Metres below 1000 stay in m, values below 10000 get one truncated decimal in
                    // km (2350 gives 2.3km), and larger values drop the decimal (25000 gives
                    // 25km).
                    item.destinfoDistance.text = if (remainDist < 1000) {
                        String.format("%dm", remainDist)
                    } else if (remainDist < 10000) {
                        String.format("%d.%dkm", remainDist / 1000, remainDist / 100 % 10)
                    } else {
                        String.format("%dkm", remainDist / 1000)
                    }
                    // Adds one thousands separator with zero padding, so 12050 gives 12,050 and
                    // 500 stays 500.
                    val cost = if (remainCost < 1000) {
                        String.format("%d\uc6d0", remainCost)
                    } else {
                        String.format("%d,%03d\uc6d0", remainCost / 1000, remainCost % 1000)
                    }
                    item.destinfoCost.text = "\ud1b5\ud589\ub8cc " + cost
                    item.rootLayout.visibility = View.VISIBLE
                }
                // Focus lets the key listener below receive the back key; the listener returns
                // true for every key, so this view consumes all keys while it has focus.
                isFocusableInTouchMode = true
                requestFocus()
                setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        delegate?.KNComponentRouteInfoViewChangedRoute(false)
                    }
                    true
                }
            }
            // Layout and highlight run even for an empty list, and they always reset the primary
            // row as highlighted.
            layoutSubViews()
            highlightRoute(true)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pairs with addObserver in initialize so that a detached view stops receiving
        // traffic-mode changes.
        NaviStateHolder.trafficMode.removeObserver(trafficObserver)
    }

    internal override fun onDensityChanged() {
        // Clearing the shared cache makes every instance rebuild its ConstraintSets on its next
        // layoutSubViews.
        layoutCache.clear()
        binding.routeChooseBtn.setTextSizeRes(R.dimen.size_16)
        for (item in listOf(binding.primaryRoute, binding.secondaryRoute)) {
            item.pathName.setTextSizeRes(R.dimen.size_14)
            item.destinfoTime.setTextSizeRes(R.dimen.size_16)
            item.destinfoDistance.setTextSizeRes(R.dimen.size_14)
            item.destinfoCost.setTextSizeRes(R.dimen.size_14)
        }

    }

    internal override fun setDarkMode() {
        (if (NaviStateHolder.isDarkMode) {
            R.drawable.selector_route_info_item_bg_n
        } else {
            R.drawable.selector_route_info_item_bg
        }).let {
            binding.primaryRoute.buttonLayout.setBackgroundResource(it)
            (binding.secondaryRoute.buttonLayout.setBackgroundResource(it))
        }
        (if (NaviStateHolder.isDarkMode) {
            R.color.gray_750
        } else {
            R.color.gray_200
        }).let {
            binding.dividerView.setBackgroundResource(it)
        }
    }

    internal override fun setViewState() {
        layoutSubViews()
    }

    internal fun highlightRoute(isPrimary: Boolean) {
        if (isPrimary) {
            // The highlighted row gets the first background and text colours and the other row
            // gets the second pair; only the background, path name and time colours change.
            binding.primaryRoute.rootLayout.setBackgroundColor(-1)
            binding.primaryRoute.pathName.setTextColor(-14055169)
            binding.primaryRoute.destinfoTime.setTextColor(-14055169)
            binding.secondaryRoute.rootLayout.setBackgroundColor(-723724)
            binding.secondaryRoute.pathName.setTextColor(-9474193)
            binding.secondaryRoute.destinfoTime.setTextColor(-9474193)
        } else {
            binding.secondaryRoute.rootLayout.setBackgroundColor(-1)
            binding.secondaryRoute.pathName.setTextColor(-14055169)
            binding.secondaryRoute.destinfoTime.setTextColor(-14055169)
            binding.primaryRoute.rootLayout.setBackgroundColor(-723724)
            binding.primaryRoute.pathName.setTextColor(-9474193)
            binding.primaryRoute.destinfoTime.setTextColor(-9474193)
        }
        // Stored after recolouring so that route and the next route-choose tap see the new order.
        this.currentFirst = isPrimary
        binding.primaryRoute.run {
            this.labelLayout.accessibilityTraversalAfter = rootLayout.getId()
        }
        // When the alternate row is visible, accessibility traversal goes primary row, primary
        // label, secondary row, secondary label, choose button. Otherwise it goes primary row,
        // primary label, choose button.
        val secondaryVisible = binding.secondaryRoute.rootLayout.visibility == View.VISIBLE
        if (secondaryVisible) {
            binding.primaryRoute.labelLayout.accessibilityTraversalBefore =
                binding.secondaryRoute.rootLayout.getId()
            binding.secondaryRoute.rootLayout.accessibilityTraversalAfter =
                binding.primaryRoute.labelLayout.getId()
            binding.secondaryRoute.run {
                this.labelLayout.accessibilityTraversalAfter = rootLayout.getId()
            }
            binding.secondaryRoute.labelLayout.accessibilityTraversalBefore =
                binding.routeChooseBtn.getId()
            binding.routeChooseBtn.accessibilityTraversalAfter =
                binding.secondaryRoute.labelLayout.getId()
        } else {
            binding.primaryRoute.labelLayout.accessibilityTraversalBefore =
                binding.routeChooseBtn.getId()
            binding.routeChooseBtn.accessibilityTraversalAfter =
                binding.primaryRoute.labelLayout.getId()
        }
    }

    internal override fun setComponentValue() {
        checkVisibility()
    }

    internal override fun checkVisibility() {
        // Only the full-route state shows this component; section driving and every other state
        // hide it together with the choose button.
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveSection -> {
                visibility = View.GONE
                binding.routeChooseBtn.visibility = View.GONE
            }
            KNNaviViewState.DriveFullRoute -> {
                isFocusableInTouchMode = true
                visibility = View.VISIBLE
                // This branch only ever shows the choose button for multiple routes and never
                // hides it; layoutSubViews handles the single-route case.
                if (routes.size > 1) {
                    binding.routeChooseBtn.visibility = View.VISIBLE
                }
                // If the orientation changed since the last check, the delegate is asked to
                // refresh and the new orientation is recorded, which also selects the layoutCache
                // entries.
                if (cachedFlag != NaviStateHolder.isLandscape) {
                    delegate?.KNComponentRouteInfoViewRefresh()
                    cachedFlag = NaviStateHolder.isLandscape
                }
            }
            else -> {
                // Any other state stops the auto-close timer before hiding the view.
                cancelAutoClose()
                visibility = View.GONE
                binding.routeChooseBtn.visibility = View.GONE
                if (closePopup) {
                    closePopup = false
                    delegate?.KNComponentRouteInfoViewClosePopup()
                }
            }
        }
    }

    /**
     * Exposes the id of the route-choose button to other code in the module.
     */
    internal val selectRouteLayoutId: Int
        get() = binding.routeChooseBtn.id

    internal override fun initialize() {
        // Records the current orientation first so the layoutSubViews below uses the matching
        // cache key and checkVisibility does not request a refresh.
        cachedFlag = NaviStateHolder.isLandscape
        binding.primaryRoute.buttonLayout.setOnClickListener(clickListener)
        binding.secondaryRoute.buttonLayout.setOnClickListener(clickListener)
        // Tags 0 and 1 mark the primary and secondary select buttons, although the click handler
        // compares views, not tags.
        binding.primaryRoute.selectButton.tag = 0
        binding.primaryRoute.selectButton.setOnClickListener(clickListener)
        binding.secondaryRoute.selectButton.tag = 1
        binding.secondaryRoute.selectButton.setOnClickListener(clickListener)
        binding.routeChooseBtn.setOnClickListener(routeChooseClickListener)
        checkVisibility()
        layoutSubViews()
        NaviStateHolder.trafficMode.addObserver(trafficObserver)
        ViewCompat.setAccessibilityDelegate(
            binding.primaryRoute.rootLayout,
            CurrentRouteAccessibilityDelegate(this)
        )
        ViewCompat.setAccessibilityDelegate(
            binding.primaryRoute.labelLayout,
            PrimaryRouteLabelAccessibilityDelegate()
        )
        ViewCompat.setAccessibilityDelegate(
            binding.secondaryRoute.rootLayout,
            AlternateRouteAccessibilityDelegate(this)
        )
        ViewCompat.setAccessibilityDelegate(
            binding.secondaryRoute.labelLayout,
            SecondaryRouteLabelAccessibilityDelegate()
        )
        ViewCompat.setAccessibilityDelegate(
            binding.routeChooseBtn,
            RouteChooseAccessibilityDelegate()
        )
    }

    internal override fun layoutSubViews() {
        checkVisibility()
        (if (NaviStateHolder.isLandscape) 0 else StatusBarInsets.topInset(this)).let {
            binding.routeInfoLayout.layoutParams =
                (binding.routeInfoLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    topMargin = it
                }
        }
        // Constraint sets are cached per layout and layout flag
        layoutCache.getOrPut(R.layout.view_route_info to cachedFlag) {
            ConstraintSet().apply { clone(context, R.layout.view_route_info) }
        }.applyTo(binding.routeInfoLayout)
        layoutCache.getOrPut(R.layout.view_route_info_button to cachedFlag) {
            ConstraintSet().apply { clone(context, R.layout.view_route_info_button) }
        }.applyTo(binding.primaryRoute.buttonLayout)
        // The alternate row gets constraints only when two or more routes exist; otherwise its
        // buttons and the choose button are hidden.
        if (routes.size > 1) {
            layoutCache.getOrPut(R.layout.view_route_info_button to cachedFlag) {
                ConstraintSet().apply { clone(context, R.layout.view_route_info_button) }
            }.applyTo(binding.secondaryRoute.buttonLayout)
            binding.secondaryRoute.buttonLayout.visibility = View.VISIBLE
            binding.routeChooseBtn.visibility = View.VISIBLE
        } else {
            binding.secondaryRoute.buttonLayout.visibility = View.GONE
            binding.routeChooseBtn.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Keyed by layout resource and orientation flag; the map is shared by all instances and
         * emptied on a density change.
         */
        @JvmField
        val layoutCache = LinkedHashMap<Pair<Int, Boolean>, ConstraintSet>()
    }
}
