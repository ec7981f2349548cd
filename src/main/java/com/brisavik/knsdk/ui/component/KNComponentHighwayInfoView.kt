/*
 * Shows up to three upcoming highway points (rest areas, toll gates, junctions, interchanges and
 * similar) as stacked top, mid and bottom panels, with the nearest point at the bottom. setHwInfo
 * stores a KNHighwayInfo and calls refreshRgViews, which takes the first three nearRgs and may
 * swap the third for the first nearSas rest area. It then calls bindRgView once per panel to fill
 * icon, name, distance, time, fares, fuel icons and traffic. setComponentValue later re-binds only
 * distance, time and bottom traffic. layoutSubViews applies cached ConstraintSets, sizes and
 * colors for DriveNormal or DriveHighwayMode and re-runs the refresh; initialize must run first
 * because every lateinit view is assigned there. Lowest-price marking starts in bindRgView with a
 * POI detail request, and checkFirstPoiMatches ranks the returned stations by fuel price.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.viewbinding.ViewBindings
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KNTrafficState
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiDetailInfo
import com.brisavik.knsdk.api.objects.KNPoiDetailResult
import com.brisavik.knsdk.ui.databinding.HighwayInfoBinding
import com.brisavik.knsdk.ui.databinding.HighwayInfoBottomBinding
import com.brisavik.knsdk.ui.databinding.HighwayInfoMidBinding
import com.brisavik.knsdk.ui.databinding.HighwayInfoTopBinding
import com.brisavik.knsdk.formatting.StringFormatter
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNAroundInfo
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNAroundInfoType
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayInfo
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRG
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRGType
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRG_RA
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRG_SA
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNHighwayRG_TG
import com.brisavik.knsdk.livedata.ResourceHelper
import com.brisavik.knsdk.livedata.setHighwayLpgIcon
import com.brisavik.knsdk.livedata.setHighwayOilIcon
import com.brisavik.knsdk.livedata.setLowPriceVisible
import com.brisavik.knsdk.livedata.setRepairVisible
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.HighwayBottomAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.HighwayMidAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.HighwayTopAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.RouteTable
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.ui.utils.getKNCostStr
import com.brisavik.knsdk.ui.utils.getKNDistStrNotSpacing
import com.brisavik.knsdk.ui.utils.getKNTimeStrInSecond
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.utils.roundOfDist
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.ui.view.KNTextView
import kotlin.comparisons.compareValues

/**
 * 고속도로 안내 정보를 표시하는 컴포넌트 뷰
 *
 * 휴게소, 톨게이트, 분기점, 나들목 등 고속도로 주행 중
 * 나타나는 안내 정보를 상단/중간/하단 영역에 표시
 */
class KNComponentHighwayInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : KNComponentView(context, attrs, defStyleAttr) {

    //ViewBinding 초기화
    private var binding: HighwayInfoBinding? = null
    /**
     * Non-null accessor over binding; it throws NullPointerException before initialize has built
     * the binding and again after onDetachedFromWindow has set it to null.
     */
    internal val _binding: HighwayInfoBinding
        get() = binding!!

    /**
     * Top panel views, assigned from the binding in initialize; reading any of them before
     * initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var topLayout: ConstraintLayout
    private lateinit var topIcView: AppCompatImageView
    private lateinit var topNextDistView: KNTextView
    private lateinit var topNameView: KNTextView
    private lateinit var topDistanceView: KNTextView
    private lateinit var topDistanceUnitView: KNTextView
    private lateinit var topTimeView: KNTextView
    private lateinit var topTollFareView: KNTextView
    private lateinit var topOilBrandView: AppCompatImageView
    private lateinit var topOilOptionView: AppCompatImageView
    private lateinit var topRepairView: AppCompatImageView
    private lateinit var topTrafficView: AppCompatImageView

    /**
     * Mid panel views, assigned in initialize with the same field layout as the top panel.
     */
    private lateinit var midLayout: ConstraintLayout
    private lateinit var midIcView: AppCompatImageView
    private lateinit var midNextDistView: KNTextView
    private lateinit var midNameView: KNTextView
    private lateinit var midDistanceView: KNTextView
    private lateinit var midDistanceUnitView: KNTextView
    private lateinit var midTimeView: KNTextView
    private lateinit var midTollFareView: KNTextView
    private lateinit var midOilBrandView: AppCompatImageView
    private lateinit var midOilOptionView: AppCompatImageView
    private lateinit var midRepairView: AppCompatImageView
    private lateinit var midTrafficView: AppCompatImageView

    /**
     * Bottom panel views; initialize stores the oil-brand image in bottomOilOptionView and the
     * option image in bottomLpgTypeView, and bindRgView uses them in those roles.
     */
    private lateinit var bottomLayout: ConstraintLayout
    private lateinit var bottomIcView: AppCompatImageView
    private lateinit var bottomNextDistView: KNTextView
    private lateinit var bottomNameView: KNTextView
    private lateinit var bottomDistanceView: KNTextView
    private lateinit var bottomDistanceUnitView: KNTextView
    private lateinit var bottomTimeView: KNTextView
    private lateinit var bottomTollFareView: KNTextView
    private lateinit var bottomOilOptionView: AppCompatImageView
    private lateinit var bottomLpgTypeView: AppCompatImageView
    private lateinit var bottomRepairView: AppCompatImageView
    private lateinit var bottomTrafficView: AppCompatImageView

    /**
     * Gap views and the guide text fill the space of missing panels; refreshRgViews shows them
     * only in portrait DriveNormal.
     */
    private lateinit var topGapView: View
    private lateinit var midGapView: View
    private lateinit var infoGuideView: KNTextView

    /**
     * Backgrounds set by setDarkMode and layoutSubViews, depending on view state, orientation and
     * dark mode.
     */
    private lateinit var nightBorderView: View
    private lateinit var infoBgView: View

    /** 상단 RG 데이터 */
    internal var topRg: KNHighwayRG? = null

    /** 중간 RG 데이터 */
    internal var midRg: KNHighwayRG? = null

    /** 하단 RG 데이터 */
    internal var bottomRg: KNHighwayRG? = null

    /** KNHighwayInfo (nearRgs + nearSas 데이터 보유) */
    private var highwayInfo: KNHighwayInfo? = null

    /** 주변 주유소 목록 */
    private var oilStationList: ArrayList<KNAroundInfo>? = null

    /**
     * The whole component is visible only in DriveNormal or DriveHighwayMode and only while
     * highwayInfo has a non-empty nearRgs list; every other view state or missing data gives GONE.
     */
    override fun checkVisibility() {
        visibility = when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                val nearRgs = highwayInfo?.nearRgs
                if (nearRgs != null && nearRgs.isNotEmpty()) View.VISIBLE else View.GONE
            }
            else -> View.GONE
        }

        // Publishes the visibility that was just computed, so readers of highwayVisible see the
        // same state as this view.
        NaviStateHolder.highwayVisible.value = (visibility == View.VISIBLE)
    }

    /**
     * 상단/중간/하단 영역 View ID 목록
     */
    internal fun getHighInfoChildBtnId(): ArrayList<Int> {
        // IDs are added in top, mid, bottom order, and each is the root view ID of that panel's
        // included layout.
        val list = ArrayList<Int>()
        list.add(_binding.highwayInfoTop.highwayInfoTop.id)
        list.add(_binding.highwayInfoMid.highwayInfoMid.id)
        list.add(_binding.highwayInfoBottom.highwayInfoBottom.id)
        return list
    }

    /**
     * Builds the view tree and the view binding by hand, assigns every lateinit view field, then
     * sets the first visibility, background colors and accessibility delegates; nothing else in
     * the class works before this runs.
     */
    override fun initialize() {
        // ViewBinding 초기화
        val view = LayoutInflater.from(context).inflate(R.layout.view_highway_info, this, false)
        // The inflated root becomes child 0, which layoutSubViews and setStatusBarHeight reach
        // through getChildAt(0) and cast to ConstraintLayout.
        addView(view)

        // 필수 View가 없을 때 던지는 예외
        fun missingView(parent: View, id: Int): NullPointerException =
            NullPointerException("Missing required view with ID: " + parent.resources.getResourceName(id))

        // Every lookup below either returns the child or throws the NullPointerException built by
        // missingView, which names the missing resource; no partial binding is ever created.
        val infoBg = ViewBindings.findChildViewById<View>(view, R.id.highway_info_bg)
            ?: throw missingView(view, R.id.highway_info_bg)

        // Bottom 영역
        val bottomRoot = ViewBindings.findChildViewById<View>(view, R.id.highway_info_bottom)
            ?: throw missingView(view, R.id.highway_info_bottom)
        val bottomDistance = ViewBindings.findChildViewById<KNTextView>(bottomRoot, R.id.highway_info_bottom_distance)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_distance)
        val bottomIc = ViewBindings.findChildViewById<AppCompatImageView>(bottomRoot, R.id.highway_info_bottom_ic)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_ic)
        // The panel root is cast to ConstraintLayout and passed twice to the binding constructor,
        // once as the root and once as the panel layout field.
        val bottomRootLayout = bottomRoot as ConstraintLayout
        // The found view is not stored; the lookup only makes a missing inner layout fail early.
        ViewBindings.findChildViewById<ConstraintLayout>(bottomRoot, R.id.highway_info_bottom_layout)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_layout)
        val bottomName = ViewBindings.findChildViewById<KNTextView>(bottomRoot, R.id.highway_info_bottom_name)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_name)
        val bottomNextDist = ViewBindings.findChildViewById<KNTextView>(bottomRoot, R.id.highway_info_bottom_next_dist)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_next_dist)
        val bottomOilBrand = ViewBindings.findChildViewById<AppCompatImageView>(bottomRoot, R.id.highway_info_bottom_oil_brand)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_oil_brand)
        val bottomOption = ViewBindings.findChildViewById<AppCompatImageView>(bottomRoot, R.id.highway_info_bottom_option)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_option)
        val bottomRemainTime = ViewBindings.findChildViewById<KNTextView>(bottomRoot, R.id.highway_info_bottom_remain_time)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_remain_time)
        val bottomRepair = ViewBindings.findChildViewById<AppCompatImageView>(bottomRoot, R.id.highway_info_bottom_repair)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_repair)
        val bottomTollFare = ViewBindings.findChildViewById<KNTextView>(bottomRoot, R.id.highway_info_bottom_tollFare)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_tollFare)
        val bottomTraffic = ViewBindings.findChildViewById<AppCompatImageView>(bottomRoot, R.id.highway_info_bottom_traffic)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_traffic)
        val bottomUnit = ViewBindings.findChildViewById<KNTextView>(bottomRoot, R.id.highway_info_bottom_unit)
            ?: throw missingView(bottomRoot, R.id.highway_info_bottom_unit)
        // Arguments are positional, so their order must match the generated constructor of
        // HighwayInfoBottomBinding exactly; the mid and top bindings follow the same order.
        val bottomBinding = HighwayInfoBottomBinding(
            bottomRootLayout, bottomDistance, bottomIc, bottomRootLayout, bottomName,
            bottomNextDist, bottomOilBrand, bottomOption, bottomRemainTime, bottomRepair, bottomTollFare,
            bottomTraffic, bottomUnit
        )

        val infoGuide = ViewBindings.findChildViewById<KNTextView>(view, R.id.highway_info_guide)
            ?: throw missingView(view, R.id.highway_info_guide)

        // Mid 영역
        val midRoot = ViewBindings.findChildViewById<View>(view, R.id.highway_info_mid)
            ?: throw missingView(view, R.id.highway_info_mid)
        val midDistance = ViewBindings.findChildViewById<KNTextView>(midRoot, R.id.highway_info_mid_distance)
            ?: throw missingView(midRoot, R.id.highway_info_mid_distance)
        val midIc = ViewBindings.findChildViewById<AppCompatImageView>(midRoot, R.id.highway_info_mid_ic)
            ?: throw missingView(midRoot, R.id.highway_info_mid_ic)
        val midRootLayout = midRoot as ConstraintLayout
        ViewBindings.findChildViewById<ConstraintLayout>(midRoot, R.id.highway_info_mid_layout)
            ?: throw missingView(midRoot, R.id.highway_info_mid_layout)
        val midName = ViewBindings.findChildViewById<KNTextView>(midRoot, R.id.highway_info_mid_name)
            ?: throw missingView(midRoot, R.id.highway_info_mid_name)
        val midNextDist = ViewBindings.findChildViewById<KNTextView>(midRoot, R.id.highway_info_mid_next_dist)
            ?: throw missingView(midRoot, R.id.highway_info_mid_next_dist)
        val midOilBrand = ViewBindings.findChildViewById<AppCompatImageView>(midRoot, R.id.highway_info_mid_oil_brand)
            ?: throw missingView(midRoot, R.id.highway_info_mid_oil_brand)
        val midOption = ViewBindings.findChildViewById<AppCompatImageView>(midRoot, R.id.highway_info_mid_option)
            ?: throw missingView(midRoot, R.id.highway_info_mid_option)
        val midRemainTime = ViewBindings.findChildViewById<KNTextView>(midRoot, R.id.highway_info_mid_remain_time)
            ?: throw missingView(midRoot, R.id.highway_info_mid_remain_time)
        val midRepair = ViewBindings.findChildViewById<AppCompatImageView>(midRoot, R.id.highway_info_mid_repair)
            ?: throw missingView(midRoot, R.id.highway_info_mid_repair)
        val midTollFare = ViewBindings.findChildViewById<KNTextView>(midRoot, R.id.highway_info_mid_tollFare)
            ?: throw missingView(midRoot, R.id.highway_info_mid_tollFare)
        val midTraffic = ViewBindings.findChildViewById<AppCompatImageView>(midRoot, R.id.highway_info_mid_traffic)
            ?: throw missingView(midRoot, R.id.highway_info_mid_traffic)
        val midUnit = ViewBindings.findChildViewById<KNTextView>(midRoot, R.id.highway_info_mid_unit)
            ?: throw missingView(midRoot, R.id.highway_info_mid_unit)
        val midBinding = HighwayInfoMidBinding(
            midRootLayout, midDistance, midIc, midRootLayout, midName,
            midNextDist, midOilBrand, midOption, midRemainTime, midRepair, midTollFare,
            midTraffic, midUnit
        )

        val midGap = ViewBindings.findChildViewById<View>(view, R.id.highway_info_mid_gap)
            ?: throw missingView(view, R.id.highway_info_mid_gap)
        val nightBorder = ViewBindings.findChildViewById<View>(view, R.id.highway_info_night_border)
            ?: throw missingView(view, R.id.highway_info_night_border)

        // Top 영역
        val topRoot = ViewBindings.findChildViewById<View>(view, R.id.highway_info_top)
            ?: throw missingView(view, R.id.highway_info_top)
        val topDistance = ViewBindings.findChildViewById<KNTextView>(topRoot, R.id.highway_info_top_distance)
            ?: throw missingView(topRoot, R.id.highway_info_top_distance)
        val topIc = ViewBindings.findChildViewById<AppCompatImageView>(topRoot, R.id.highway_info_top_ic)
            ?: throw missingView(topRoot, R.id.highway_info_top_ic)
        val topRootLayout = topRoot as ConstraintLayout
        ViewBindings.findChildViewById<ConstraintLayout>(topRoot, R.id.highway_info_top_layout)
            ?: throw missingView(topRoot, R.id.highway_info_top_layout)
        // Like the inner layout check, the top line view is only checked for presence and not
        // kept.
        ViewBindings.findChildViewById<View>(topRoot, R.id.highway_info_top_line)
            ?: throw missingView(topRoot, R.id.highway_info_top_line)
        val topName = ViewBindings.findChildViewById<KNTextView>(topRoot, R.id.highway_info_top_name)
            ?: throw missingView(topRoot, R.id.highway_info_top_name)
        val topNextDist = ViewBindings.findChildViewById<KNTextView>(topRoot, R.id.highway_info_top_next_dist)
            ?: throw missingView(topRoot, R.id.highway_info_top_next_dist)
        val topOilBrand = ViewBindings.findChildViewById<AppCompatImageView>(topRoot, R.id.highway_info_top_oil_brand)
            ?: throw missingView(topRoot, R.id.highway_info_top_oil_brand)
        val topOption = ViewBindings.findChildViewById<AppCompatImageView>(topRoot, R.id.highway_info_top_option)
            ?: throw missingView(topRoot, R.id.highway_info_top_option)
        val topRemainTime = ViewBindings.findChildViewById<KNTextView>(topRoot, R.id.highway_info_top_remain_time)
            ?: throw missingView(topRoot, R.id.highway_info_top_remain_time)
        val topRepair = ViewBindings.findChildViewById<AppCompatImageView>(topRoot, R.id.highway_info_top_repair)
            ?: throw missingView(topRoot, R.id.highway_info_top_repair)
        val topTollFare = ViewBindings.findChildViewById<KNTextView>(topRoot, R.id.highway_info_top_tollFare)
            ?: throw missingView(topRoot, R.id.highway_info_top_tollFare)
        val topTraffic = ViewBindings.findChildViewById<AppCompatImageView>(topRoot, R.id.highway_info_top_traffic)
            ?: throw missingView(topRoot, R.id.highway_info_top_traffic)
        val topUnit = ViewBindings.findChildViewById<KNTextView>(topRoot, R.id.highway_info_top_unit)
            ?: throw missingView(topRoot, R.id.highway_info_top_unit)
        val topBinding = HighwayInfoTopBinding(
            topRootLayout, topDistance, topIc, topRootLayout, topName,
            topNextDist, topOilBrand, topOption, topRemainTime, topRepair, topTollFare,
            topTraffic, topUnit
        )

        val topGap = ViewBindings.findChildViewById<View>(view, R.id.highway_info_top_gap)
            ?: throw missingView(view, R.id.highway_info_top_gap)

        // binding is assigned only after every lookup above has succeeded, so a failed lookup
        // leaves it null.
        binding = HighwayInfoBinding(
            view as ConstraintLayout, infoBg, bottomBinding, infoGuide, midBinding,
            midGap, nightBorder, topBinding, topGap
        )

        // Binding에서 View 참조 추출
        nightBorderView = _binding.highwayInfoNightBorder
        infoBgView = _binding.highwayInfoBg

        // Each panel root here is the ConstraintLayout that layoutSubViews later applies a
        // ConstraintSet to and that setDarkMode gives a background.
        topLayout = _binding.highwayInfoTop.root
        topIcView = _binding.highwayInfoTop.highwayInfoTopIc
        topNameView = _binding.highwayInfoTop.highwayInfoTopName
        topDistanceView = _binding.highwayInfoTop.highwayInfoTopDistance
        topDistanceUnitView = _binding.highwayInfoTop.highwayInfoTopUnit
        topTimeView = _binding.highwayInfoTop.highwayInfoTopRemainTime
        topTollFareView = _binding.highwayInfoTop.highwayInfoTopTollFare
        topOilBrandView = _binding.highwayInfoTop.highwayInfoTopOilBrand
        topOilOptionView = _binding.highwayInfoTop.highwayInfoTopOption
        topRepairView = _binding.highwayInfoTop.highwayInfoTopRepair
        topTrafficView = _binding.highwayInfoTop.highwayInfoTopTraffic
        topNextDistView = _binding.highwayInfoTop.highwayInfoTopNextDist

        midLayout = _binding.highwayInfoMid.root
        midIcView = _binding.highwayInfoMid.highwayInfoMidIc
        midNameView = _binding.highwayInfoMid.highwayInfoMidName
        midDistanceView = _binding.highwayInfoMid.highwayInfoMidDistance
        midDistanceUnitView = _binding.highwayInfoMid.highwayInfoMidUnit
        midTimeView = _binding.highwayInfoMid.highwayInfoMidRemainTime
        midTollFareView = _binding.highwayInfoMid.highwayInfoMidTollFare
        midOilBrandView = _binding.highwayInfoMid.highwayInfoMidOilBrand
        midOilOptionView = _binding.highwayInfoMid.highwayInfoMidOption
        midRepairView = _binding.highwayInfoMid.highwayInfoMidRepair
        midTrafficView = _binding.highwayInfoMid.highwayInfoMidTraffic
        midNextDistView = _binding.highwayInfoMid.highwayInfoMidNextDist

        bottomLayout = _binding.highwayInfoBottom.root
        bottomIcView = _binding.highwayInfoBottom.highwayInfoBottomIc
        bottomNameView = _binding.highwayInfoBottom.highwayInfoBottomName
        bottomDistanceView = _binding.highwayInfoBottom.highwayInfoBottomDistance
        bottomDistanceUnitView = _binding.highwayInfoBottom.highwayInfoBottomUnit
        bottomTimeView = _binding.highwayInfoBottom.highwayInfoBottomRemainTime
        bottomTollFareView = _binding.highwayInfoBottom.highwayInfoBottomTollFare
        // In the bottom panel the oil-brand image goes into bottomOilOptionView and the option
        // image into bottomLpgTypeView, unlike the top and mid field names.
        bottomOilOptionView = _binding.highwayInfoBottom.highwayInfoBottomOilBrand
        bottomLpgTypeView = _binding.highwayInfoBottom.highwayInfoBottomOption
        bottomRepairView = _binding.highwayInfoBottom.highwayInfoBottomRepair
        bottomTrafficView = _binding.highwayInfoBottom.highwayInfoBottomTraffic
        bottomNextDistView = _binding.highwayInfoBottom.highwayInfoBottomNextDist

        topGapView = _binding.highwayInfoTopGap
        midGapView = _binding.highwayInfoMidGap
        infoGuideView = _binding.highwayInfoGuide

        // 이 뷰는 항상 클릭 가능하게 설정
        isClickable = true

        // 초기 가시성 체크
        checkVisibility()
        // Both calls read the lateinit fields assigned above, so they must stay after those
        // assignments.
        setDarkMode()

        // Each panel root gets its own accessibility delegate, built with a reference to this
        // component.
        ViewCompat.setAccessibilityDelegate(_binding.highwayInfoTop.highwayInfoTop, HighwayTopAccessibilityDelegate(this))
        ViewCompat.setAccessibilityDelegate(_binding.highwayInfoMid.highwayInfoMid, HighwayMidAccessibilityDelegate(this))
        ViewCompat.setAccessibilityDelegate(_binding.highwayInfoBottom.highwayInfoBottom, HighwayBottomAccessibilityDelegate(this))
    }

    /**
     * The order of steps matters: background and padding first, then visibility, then per-state
     * ConstraintSets that copy the panels' current visibility. refreshRgViews runs last so that
     * panel visibility and content reflect the current highwayInfo after the layout change.
     */
    override fun layoutSubViews() {
        setDarkMode()
        setStatusBarHeight()
        checkVisibility()

        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal -> {
                // DriveNormal 레이아웃 설정
                if (NaviStateHolder.isLandscape) {
                    // In landscape the root is transparent and infoBgView carries the rounded
                    // shape; in portrait both get solid colors.
                    getChildAt(0).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
                    infoBgView.setBackgroundResource(R.drawable.shape_highway_info_bg)
                } else {
                    getChildAt(0).setBackgroundColor(ContextCompat.getColor(context, R.color.blue_gray_900))
                    infoBgView.setBackgroundColor(ContextCompat.getColor(context, R.color.black_88))
                }

                // Top Layout 설정
                val topCs = getConstraintSet(R.layout.view_highway_info_top, NaviStateHolder.isLandscape)
                // The set comes from getConstraintSet, cached per layout and orientation, and
                // applyTo repositions the existing top panel children to the constraints of that
                // layout.
                topCs.applyTo(topLayout)
                topDistanceView.setTextSizeRes(R.dimen.size_20)
                topDistanceUnitView.setTextSizeRes(R.dimen.size_18)
                topNameView.setTextColor(ContextCompat.getColor(context, R.color.blue_gray_400))
                topDistanceView.setTextColor(ContextCompat.getColor(context, R.color.blue_gray_400))
                topDistanceUnitView.setTextColor(ContextCompat.getColor(context, R.color.blue_gray_400))
                topTollFareView.setTextColor (ContextCompat.getColor(context, R.color.primary_dark_300))

                // Mid Layout 설정
                val midCs = getConstraintSet(R.layout.view_highway_info_mid, NaviStateHolder.isLandscape)
                midCs.applyTo(midLayout)
                // getDimensionPixelOffset truncates the dimension to whole pixels, and
                // COMPLEX_UNIT_PX stops setTextSize from scaling it a second time.
                midDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_20).toFloat())
                midDistanceUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_18).toFloat())
                midTollFareView.setTextColor (ContextCompat.getColor(context, R.color.primary_dark_300))

                // Bottom Layout 설정
                val bottomCs = getConstraintSet(R.layout.view_highway_info_bottom, NaviStateHolder.isLandscape)
                bottomCs.applyTo(bottomLayout)
                bottomNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_18).toFloat())
                bottomDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_22).toFloat())
                bottomDistanceUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_18).toFloat())
                bottomTollFareView.setTextColor (ContextCompat.getColor(context, R.color.primary_dark_300))

                // Root Layout 설정
                val rootCs = getConstraintSet(R.layout.view_highway_info, NaviStateHolder.isLandscape)
                // A ConstraintSet cloned from XML also carries visibility, and applyTo writes it
                // back, so the current visibilities are copied in first to keep applyTo from
                // resetting panels that refreshRgViews hid or showed.
                rootCs.setVisibility(R.id.highway_info_top, topLayout.visibility)
                rootCs.setVisibility(R.id.highway_info_mid, midLayout.visibility)
                rootCs.setVisibility(R.id.highway_info_bottom, bottomLayout.visibility)
                rootCs.setVisibility(R.id.highway_info_top_gap, topGapView.visibility)
                rootCs.setVisibility(R.id.highway_info_mid_gap, midGapView.visibility)
                rootCs.setVisibility(R.id.highway_info_guide, infoGuideView.visibility)
                // The cast relies on child 0 being the ConstraintLayout root inflated in
                // initialize.
                rootCs.applyTo(getChildAt(0) as ConstraintLayout)
            }

            // Highway mode drops the root background; setBackgroundResource(0) removes it and each
            // panel keeps its own drawable from setDarkMode. The _ext layouts supply the
            // constraint variants.
            KNNaviViewState.DriveHighwayMode -> {
                // DriveHighwayMode 레이아웃 설정
                getChildAt(0).setBackgroundResource(0)

                // Top Layout 설정
                val topCs = getConstraintSet(R.layout.view_highway_info_top_ext, NaviStateHolder.isLandscape)
                topCs.applyTo(topLayout)
                topDistanceView.setTextSizeRes(R.dimen.size_18)
                topDistanceUnitView.setTextSizeRes(R.dimen.size_16)
                topNameView.setTextColor(ContextCompat.getColor(context, R.color.gray_200))
                topDistanceView.setTextColor(ContextCompat.getColor(context, R.color.gray_200))
                topDistanceUnitView.setTextColor(ContextCompat.getColor(context, R.color.gray_200))
                topTollFareView.setTextColor (ContextCompat.getColor(context, R.color.white))

                // Mid Layout 설정
                val midCs = getConstraintSet(R.layout.view_highway_info_mid_ext, NaviStateHolder.isLandscape)
                midCs.applyTo(midLayout)
                midDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_22).toFloat())
                midDistanceUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_20).toFloat())
                midTollFareView.setTextColor (ContextCompat.getColor(context, R.color.white))

                // Bottom Layout 설정
                val bottomCs = getConstraintSet(R.layout.view_highway_info_bottom_ext, NaviStateHolder.isLandscape)
                bottomCs.applyTo(bottomLayout)
                bottomNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelOffset(R.dimen.size_22).toFloat())
                // Bottom distance text depends on orientation: landscape uses size_24 with a
                // size_22 unit, portrait uses size_26 with a size_24 unit.
                bottomDistanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (if (NaviStateHolder.isLandscape) resources.getDimensionPixelOffset(R.dimen.size_24) else resources.getDimensionPixelOffset(R.dimen.size_26)).toFloat())
                bottomDistanceUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (if (NaviStateHolder.isLandscape) resources.getDimensionPixelOffset(R.dimen.size_22) else resources.getDimensionPixelOffset(R.dimen.size_24)).toFloat())
                bottomTollFareView.setTextColor (ContextCompat.getColor(context, R.color.white))

                // Root Layout 설정
                val rootCs = getConstraintSet(R.layout.view_highway_info_ext, NaviStateHolder.isLandscape)
                rootCs.setVisibility(R.id.highway_info_top, topLayout.visibility)
                rootCs.setVisibility(R.id.highway_info_mid, midLayout.visibility)
                rootCs.setVisibility(R.id.highway_info_bottom, bottomLayout.visibility)
                // Gaps and the guide are always forced GONE in highway mode, which matches
                // refreshRgViews, where they can only become visible in portrait DriveNormal.
                rootCs.setVisibility(R.id.highway_info_top_gap, View.GONE)
                rootCs.setVisibility(R.id.highway_info_mid_gap, View.GONE)
                rootCs.setVisibility(R.id.highway_info_guide, View.GONE)
                rootCs.applyTo(getChildAt(0) as ConstraintLayout)
            }

            else -> {}
        }

        // RG 데이터 갱신 및 영역별 가시성 업데이트
        refreshRgViews()
    }

    /**
     * The cache is cleared first because each cloned ConstraintSet holds pixel dimensions resolved
     * at the old density; the cache lives in the companion object, so this clears it for every
     * instance.
     */
    override fun onDensityChanged() {
        // ConstraintSet 캐시 무효화
        cachedTopConstraintSets.clear()

        // Returns before touching the lateinit views when the binding was never built or has been
        // released on detach.
        if (binding == null) return

        // 이름 TextView
        val distanceTextViews = arrayOf<KNTextView>(topNameView, midNameView)
        // Only the top and mid name views are resized here; layoutSubViews sets the bottom name
        // size per view state.
        for (textView in distanceTextViews) {
            textView.setTextSizeRes(R.dimen.size_16)
        }

        // 소요 시간 TextView
        val timeTextViews = arrayOf<KNTextView>(topTimeView, midTimeView, bottomTimeView)
        for (textView in timeTextViews) {
            textView.setTextSizeRes(R.dimen.size_14)
        }

        // 통행 요금 TextView
        val tollFareTextViews = arrayOf<KNTextView>(topTollFareView, midTollFareView, bottomTollFareView)
        for (textView in tollFareTextViews) {
            textView.setTextSizeRes(R.dimen.size_14)
        }

        // 다음 휴게소 거리
        val nextDistTextViews = arrayOf<KNTextView>(topNextDistView, midNextDistView, bottomNextDistView)
        for (textView in nextDistTextViews) {
            textView.setTextSizeRes(R.dimen.size_12)
        }

        // 안내 문구 뷰
        infoGuideView.setTextSizeRes(R.dimen.size_14)

        // 동적 크기 조정이 필요한 View들 (LayoutParams, 마진 등)
        // 통행 요금
        val tollFareSizeViews = arrayOf<View>(topTollFareView, midTollFareView, bottomTollFareView)
        // Toll fare and next-distance views get their height and right margin recomputed from
        // dimension resources, so they follow the new density.
        for (view in tollFareSizeViews) {
            view.setSizeDimens(height = R.dimen.size_20)
            view.applyMargins(right = R.dimen.size_4)
        }

        // 다음 휴게소 거리
        val nextDistSizeViews = arrayOf<View>(topNextDistView, midNextDistView, bottomNextDistView)
        for (view in nextDistSizeViews) {
            view.setSizeDimens(height = R.dimen.size_20)
            view.applyMargins(right = R.dimen.size_4)
        }

        // 주유 브랜드, 정비 아이콘
        val iconViews = arrayOf<View>(topOilBrandView, midOilBrandView, bottomOilOptionView, topRepairView, midRepairView, bottomRepairView)
        // The list includes bottomOilOptionView because that field holds the bottom oil-brand
        // image.
        for (view in iconViews) {
            view.setSizeDimens(R.dimen.size_20, R.dimen.size_20)
            view.applyMargins(right = R.dimen.size_4)
        }

        // 최저가 아이콘
        val optionViews = arrayOf<View>(topOilOptionView, midOilOptionView, bottomLpgTypeView)
        // Option images are sized from size_32 by size_20; bottomLpgTypeView is the bottom panel's
        // option image.
        for (view in optionViews) {
            view.setSizeDimens(R.dimen.size_32, R.dimen.size_20)
            view.applyMargins(right = R.dimen.size_4)
        }
    }

    /**
     * The remembered RGs and the binding are released, but highwayInfo, oilStationList and the
     * lateinit view fields keep their values, and _binding throws from here on.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 상태 초기화
        topRg = null
        midRg = null
        bottomRg = null
        // ViewBinding 정리
        binding = null
    }

    /**
     * 현재 위치 기준으로 각 영역의 거리, 소요 시간을 갱신.
     * 하단 영역은 교통 상태 아이콘도 갱신한다.
     */
    override fun setComponentValue() {
        // nearRgs에서 상위 3개 추출
        var firstRg: KNHighwayRG? = null
        var secondRg: KNHighwayRG? = null
        var thirdRg: KNHighwayRG? = null
        val nearRgs = highwayInfo?.nearRgs
        if (nearRgs != null) {
            // take(3) yields at most three items, so with two nearRgs only firstRg and secondRg
            // are set and thirdRg stays null.
            for ((index, rg) in nearRgs.take(3).withIndex()) {
                when (index) {
                    0 -> firstRg = rg
                    1 -> secondRg = rg
                    2 -> thirdRg = rg
                }
            }
        }

        // KNHighwayInfo와 nearRgs가 있는 경우만 UI 갱신
        val info = highwayInfo
        // Only null is checked here; an empty nearRgs passes but leaves all three slots null, so
        // nothing is bound.
        if (info != null && info.nearRgs != null) {
            // 폴백 로직: 세 RG 모두 휴게소가 아니면 nearSas 첫 휴게소로 세 번째 정보를 대체
            if (thirdRg != null &&
                thirdRg.highwayRGType() != KNHighwayRGType.KNHighwayRGType_SA &&
                secondRg!!.highwayRGType() != KNHighwayRGType.KNHighwayRGType_SA &&
                firstRg!!.highwayRGType() != KNHighwayRGType.KNHighwayRGType_SA) {

                // The fallback applies only when exactly three slots are filled and none of them
                // is a rest area. Because take(3) fills slots in order, a non-null third slot
                // means the first two are non-null as well. Example: nearRgs [IC, JC, TG] with a
                // non-empty nearSas shows nearSas[0] on top, JC in the middle and IC at the
                // bottom.
                val sasList = info.nearSas
                if (sasList.isNullOrEmpty() == false) {
                    thirdRg = sasList[0]
                }
            }

            // 각 데이터 기반으로 UI 업데이트
            if (thirdRg != null) bindRgView(thirdRg, secondRg, 0, false)
            if (secondRg != null) bindRgView(secondRg, firstRg, 1, false)
            if (firstRg != null) bindRgView(firstRg, null, 2, false)
        }
    }

    /**
     * Dark Mode 설정.
     *
     * 주행 상태와 다크 모드 여부에 따라 배경을 설정.
     */
    override fun setDarkMode() {
        // In DriveNormal each panel gets a new GradientDrawable. cornerRadii is read in pairs for
        // top-left, top-right, bottom-right and bottom-left, so the top panel rounds only its
        // bottom-left corner, while mid and bottom round top-left and bottom-left.
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal -> {
                val isDarkMode = NaviStateHolder.isDarkMode
                val borderRadius: Float
                val bottomRadius: Float
                if (NaviStateHolder.isLandscape) {
                    borderRadius = resources.getDimensionPixelSize(R.dimen.size_2).toFloat()
                    bottomRadius = resources.getDimensionPixelSize(R.dimen.size_4).toFloat()
                    // Outside dark mode, resource 0 clears the border background.
                    nightBorderView.setBackgroundResource(if (isDarkMode) R.drawable.shape_highway_info_night_border else 0)
                } else {
                    // Portrait uses a plain black border and square corners whether or not dark
                    // mode is on.
                    nightBorderView.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
                    borderRadius = 0f
                    bottomRadius = 0f
                }

                // Panel, gap and guide backgrounds all share this color: blue_gray_900 in dark
                // mode, blue_gray_700 otherwise.
                val bgColor = if (isDarkMode) R.color.blue_gray_900 else R.color.blue_gray_700

                val topLayoutRadii = floatArrayOf(
                    0f, 0f,
                    0f, 0f,
                    0f, 0f,
                    borderRadius, borderRadius
                )
                val topGd = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(ContextCompat.getColor(context, bgColor))
                    cornerRadii = topLayoutRadii
                }
                topLayout.background = topGd

                val midLayoutRadii = floatArrayOf(
                    borderRadius, borderRadius,
                    0f, 0f,
                    0f, 0f,
                    borderRadius, borderRadius
                )
                val midGd = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(ContextCompat.getColor(context, bgColor))
                    cornerRadii = midLayoutRadii
                }
                midLayout.background = midGd

                // The bottom panel uses bottomRadius for its bottom-left corner; in landscape that
                // is size_4 against size_2 elsewhere, and in portrait both are 0.
                val botLayoutRadii = floatArrayOf(
                    borderRadius, borderRadius,
                    0f, 0f,
                    0f, 0f,
                    bottomRadius, bottomRadius
                )
                val botGd = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(ContextCompat.getColor(context, bgColor))
                    cornerRadii = botLayoutRadii
                }
                bottomLayout.background = botGd

                topGapView.setBackgroundColor(ContextCompat.getColor(context, bgColor))
                midGapView.setBackgroundColor(ContextCompat.getColor(context, bgColor))
                infoGuideView.setBackgroundColor(ContextCompat.getColor(context, bgColor))
            }

            // Highway mode uses one drawable resource, chosen by dark mode, for all three panels;
            // gaps and guide are left alone because that mode keeps them GONE.
            KNNaviViewState.DriveHighwayMode -> {
                // 다크 모드에 따라 배경 설정
                val isDarkMode = NaviStateHolder.isDarkMode
                val bg = if (isDarkMode) {
                    R.drawable.shape_highway_info_ext_n
                } else {
                    R.drawable.shape_highway_info_ext
                }
                topLayout.setBackgroundResource(bg)
                midLayout.setBackgroundResource(bg)
                bottomLayout.setBackgroundResource(bg)
            }
            else -> {}
        }
    }

    /**
     * Status bar 높이 설정
     */
    override fun setStatusBarHeight() {
        // Top padding works out as follows. In highway mode, landscape gets size_8 and portrait
        // gets the status bar height plus size_4. In every other state, landscape gets 0 and
        // portrait gets the status bar height alone. Example: a 24 px status bar and size_4 of 8
        // px give 32 px in portrait highway mode.
        val topPadding: Int = when (NaviStateHolder.naviViewState) {
            // DriveHighwayMode: 추가 패딩 필요
            KNNaviViewState.DriveHighwayMode -> {
                if (NaviStateHolder.isLandscape) {
                    resources.getDimensionPixelSize(R.dimen.size_8)
                } else {
                    NaviStateHolder.statusBarHeight + resources.getDimensionPixelSize(R.dimen.size_4)
                }
            }
            // 그 외: 기본 패딩
            else -> {
                if (NaviStateHolder.isLandscape) {
                    0
                } else {
                    NaviStateHolder.statusBarHeight
                }
            }
        }
        // Only the top padding of the inflated root changes; the other sides are always reset to
        // 0.
        getChildAt(0).setPadding(0, topPadding, 0, 0)
    }

    /**
     * 현재 고속도로 안내 정보 반환.
     *
     * @return 고속도로 안내 정보 (휴게소 + 톨게이트 + 분기점 + 나들목)
     */
    fun getHwInfo(): KNHighwayInfo? {
        // Returns the stored instance itself, not a copy.
        return highwayInfo
    }

    /**
     * 외부에서 highwayInfo 데이터를 주입할 때 사용.
     *
     * @param highwayInfo 고속도로 안내 정보
     */
    fun setHwInfo(highwayInfo: KNHighwayInfo?) {
        // The comparison uses equals, so passing an equal object skips both refresh and
        // visibility; frequent distance and time updates go through setComponentValue instead.
        // Panels are refreshed before checkVisibility decides whether the whole component shows.
        if (this.highwayInfo != highwayInfo) {
            this.highwayInfo = highwayInfo
            refreshRgViews()
            checkVisibility()
        }
    }

    /**
     * ViewState 변경 시 레이아웃 업데이트
     */
    override fun setViewState() {
        // All view-state handling goes through layoutSubViews, which also re-runs the panel
        // refresh.
        layoutSubViews()
    }

    /**
     * 접근성 안내 문구 생성 (이름, 거리, 요금소 요금)
     */
    internal fun getRgDescription(rg: KNHighwayRG, distance: String, unit: String, tollFare: String): String {
        // The when covers all five RG types with no else branch, so a new KNHighwayRGType value
        // would need its own branch here. Any unit other than "km" is read as "meter", and only
        // toll gates carry the fare. Example: a toll gate at 2.5 km gives name, "2.5 kilometer"
        // and the fare in the pattern order; an IC ends with an empty last field.
        return when (rg.highwayRGType()) {
            KNHighwayRGType.KNHighwayRGType_SA,
            KNHighwayRGType.KNHighwayRGType_TG,
            KNHighwayRGType.KNHighwayRGType_RA,
            KNHighwayRGType.KNHighwayRGType_JC,
            KNHighwayRGType.KNHighwayRGType_IC -> {
                val nodeName = rg.nodeName
                val unitText = if (unit == "km") "kilometer" else "meter"
                val fareText = if (rg.highwayRGType() != KNHighwayRGType.KNHighwayRGType_TG) "" else tollFare
                StringFormatter.format(arrayOf(nodeName, distance, unitText, fareText), 4, "%s, %s %s, %s", "format(...)")
            }
        }
    }

    /**
     * 접근성 상세 안내 문구 생성 (이름, 소요 시간, 거리, 요금 또는 유가, 경로 최저 여부)
     */
    internal fun getRgDetailDescription(
        rg: KNHighwayRG,
        remainTime: String,
        distance: String,
        unit: String,
        fee: String,
        isLowestPrice: Boolean
    ): String {
        return when (rg.highwayRGType()) {
            KNHighwayRGType.KNHighwayRGType_SA,
            KNHighwayRGType.KNHighwayRGType_TG,
            KNHighwayRGType.KNHighwayRGType_RA,
            KNHighwayRGType.KNHighwayRGType_JC,
            KNHighwayRGType.KNHighwayRGType_IC -> {
                val nodeName = rg.nodeName
                val unitText = if (unit == "km") "kilometer" else "meter"
                // Toll gates keep the fee unchanged, rest areas get the fuel name in front via
                // withFuelName, and all other types drop it. The last field is "경로 최저" only when
                // isLowestPrice is true.
                var feeText = fee
                if (rg.highwayRGType() != KNHighwayRGType.KNHighwayRGType_TG) {
                    feeText = if (rg.highwayRGType() == KNHighwayRGType.KNHighwayRGType_SA) {
                        withFuelName(fee)
                    } else {
                        ""
                    }
                }
                StringFormatter.format(
                    arrayOf(nodeName, remainTime, distance, unitText, feeText, if (isLowestPrice) "경로 최저" else ""),
                    6,
                    "%s, %s, %s %s, %s, %s",
                    "format(...)"
                )
            }
        }
    }

    /**
     * 설정된 유종 이름을 앞에 붙인 문구
     */
    private fun withFuelName(price: String): String {
        // Reads carFuelState().fuel; electric and any other unlisted fuel give an empty name, so
        // the result then starts with a space. Example: gasoline with "1,650원" gives "휘발유 1,650원".
        val fuelName = when (NaviStateHolder.carFuel.value) {
            KNCarFuel.KNCarFuel_Diesel -> "경유"
            KNCarFuel.KNCarFuel_Gasoline -> "휘발유"
            KNCarFuel.KNCarFuel_LPG -> "LPG"
            KNCarFuel.KNCarFuel_Premium_Gasoline -> "고급휘발유"
            else -> ""
        }
        return "$fuelName $price"
    }

    /**
     * ConstraintSet 캐시 조회 또는 생성
     *
     * 같은 레이아웃/가로모드 조합으로 여러 번 호출될 때 재사용
     *
     * @param layoutId ConstraintSet을 생성할 레이아웃 ID
     * @param isLandscape 가로 모드 여부
     * @return 캐시된 또는 새로 생성된 ConstraintSet
     */
    private fun getConstraintSet(layoutId: Int, isLandscape: Boolean): ConstraintSet {
        // The key pairs the layout ID with orientation. getOrPut clones the XML only on the first
        // request, and later callers get the same ConstraintSet object, so setVisibility calls in
        // layoutSubViews stay in the cached set until they are overwritten on the next layout.
        val cacheKey = Pair(layoutId, isLandscape)

        return cachedTopConstraintSets.getOrPut(cacheKey) {
            ConstraintSet().also { cs ->
                cs.clone(context, layoutId)
            }
        }
    }

    /**
     * nearRgs 데이터로 상단/중간/하단 영역을 바인딩하고 가시성 갱신
     *
     * - 상단: 세 번째 RG (또는 대체된 휴게소)
     * - 중간: 두 번째 RG
     * - 하단: 첫 번째 RG
     */
    private fun refreshRgViews() {
        // nearRgs에서 상위 3개 추출
        var firstRg: KNHighwayRG? = null
        var secondRg: KNHighwayRG? = null
        var thirdRg: KNHighwayRG? = null
        // The same first-three extraction as in setComponentValue, so bottom, mid and top map to
        // nearRgs indices 0, 1 and 2.
        val nearRgs = highwayInfo?.nearRgs
        if (nearRgs != null) {
            for ((index, rg) in nearRgs.take(3).withIndex()) {
                when (index) {
                    0 -> firstRg = rg
                    1 -> secondRg = rg
                    2 -> thirdRg = rg
                }
            }
        }

        // 각 영역별 visibility 초기화
        var topVisibility = View.GONE
        // Every panel, gap and guide starts as GONE, and only the branches below can turn one
        // visible, so missing data hides everything.
        var midVisibility = View.GONE
        var bottomVisibility = View.GONE
        var topGapVisibility = View.GONE
        var midGapVisibility = View.GONE
        var guideVisibility = View.GONE

        // nearRgs가 없으면 모두 GONE
        val info = highwayInfo
        if (info != null && info.nearRgs != null) {

            // 폴백 로직: 세 RG 모두 휴게소가 아니면 nearSas 첫 휴게소로 세 번째 정보를 대체
            if (thirdRg != null &&
                thirdRg.highwayRGType() != KNHighwayRGType.KNHighwayRGType_SA &&
                secondRg!!.highwayRGType() != KNHighwayRGType.KNHighwayRGType_SA &&
                firstRg!!.highwayRGType() != KNHighwayRGType.KNHighwayRGType_SA) {

                // The same rest-area fallback as in setComponentValue; both places must stay in
                // step, or the partial update would bind a different RG to the top panel than the
                // full refresh did.
                val sasList = info.nearSas
                if (sasList.isNullOrEmpty() == false) {
                    thirdRg = sasList[0]
                }
            }

            // Top 영역 설정
            if (thirdRg != null) {
                // A full bind runs here, and the bound RG is remembered in topRg; the mid and
                // bottom branches do the same for their fields.
                topVisibility = View.VISIBLE
                bindRgView(thirdRg, secondRg, 0, true)
                topRg = thirdRg
            } else {
                // A missing panel is replaced by a gap only in portrait DriveNormal; everywhere
                // else its space simply collapses.
                if (NaviStateHolder.naviViewState == KNNaviViewState.DriveNormal && !NaviStateHolder.isLandscape) {
                    topGapVisibility = View.VISIBLE
                }
            }

            // Mid 영역 설정
            if (secondRg != null) {
                midVisibility = View.VISIBLE
                bindRgView(secondRg, firstRg, 1, true)
                midRg = secondRg
            } else {
                if (NaviStateHolder.naviViewState == KNNaviViewState.DriveNormal && !NaviStateHolder.isLandscape) {
                    midGapVisibility = View.VISIBLE
                }
            }

            // Bottom 영역 설정
            if (firstRg != null) {
                // The bottom panel has no nextRg, so its traffic icon is measured from the current
                // location.
                bindRgView(firstRg, null, 2, true)

                // 고속도로 모드 가로 화면: 중간 RG 유무에 따라 하단 영역 너비 조정
                if (NaviStateHolder.naviViewState == KNNaviViewState.DriveHighwayMode &&
                    NaviStateHolder.isLandscape) {
                    // In landscape highway mode the bottom panel width depends on whether a mid
                    // panel exists: size_228 with one, size_208 without.
                    val params = bottomLayout.layoutParams
                    val widthRes = if (secondRg != null) R.dimen.size_228 else R.dimen.size_208
                    params.width = resources.getDimensionPixelSize(widthRes)
                    bottomLayout.layoutParams = params
                }

                bottomRg = firstRg
                bottomVisibility = View.VISIBLE
            }

            // 상단/중간이 모두 비어 있으면 안내 문구 표시
            if (NaviStateHolder.naviViewState == KNNaviViewState.DriveNormal &&
                !NaviStateHolder.isLandscape &&
                (topGapVisibility == View.VISIBLE) &&
                (midGapVisibility == View.VISIBLE)
            ) {
                // When both top and mid are missing in portrait DriveNormal, the top gap is hidden
                // and the guide text shows instead. Example: a single nearRg gives guide, mid gap
                // and bottom panel.
                topGapVisibility = View.GONE
                guideVisibility = View.VISIBLE
            }
        }

        // 레이아웃 가시성 적용
        topLayout.visibility = topVisibility
        // All visibilities are written together at the end, so each view gets exactly one
        // assignment per refresh; layoutSubViews reads them back into the root ConstraintSet on
        // the next layout.
        midLayout.visibility = midVisibility
        bottomLayout.visibility = bottomVisibility
        topGapView.visibility = topGapVisibility
        midGapView.visibility = midGapVisibility
        infoGuideView.visibility = guideVisibility
    }

    /**
     * RG 데이터를 UI 영역(top/mid/bottom)에 바인딩
     *
     * @param rg 표시할 RG 데이터
     * @param nextRg 교통 상태 계산 기준 RG (없으면 현재 위치 기준)
     * @param uiType UI 타입 (0=top, 1=mid, 2=bottom)
     * @param isUiUpdate true면 전체 항목 갱신, false면 거리/시간(하단은 교통 상태 포함)만 갱신
     */
    private fun bindRgView(rg: KNHighwayRG, nextRg: KNHighwayRG?, uiType: Int, isUiUpdate: Boolean) {
        // UI 타입별 View 선택
        val icView: AppCompatImageView
        val nameView: KNTextView
        val distanceView: KNTextView
        val distanceUnitView: KNTextView
        val timeView: KNTextView
        val tollFareView: KNTextView
        val oilBrandView: AppCompatImageView
        val optionView: AppCompatImageView
        val repairView: AppCompatImageView
        val trafficView: AppCompatImageView
        val nextDistView: KNTextView

        // uiType 0 picks the top views, 1 the mid views, and any other value the bottom views.
        when (uiType) {
            0 -> {
                icView = topIcView
                nameView = topNameView
                distanceView = topDistanceView
                distanceUnitView = topDistanceUnitView
                timeView = topTimeView
                tollFareView = topTollFareView
                oilBrandView = topOilBrandView
                optionView = topOilOptionView
                repairView = topRepairView
                trafficView = topTrafficView
                nextDistView = topNextDistView
            }
            1 -> {
                icView = midIcView
                nameView = midNameView
                distanceView = midDistanceView
                distanceUnitView = midDistanceUnitView
                timeView = midTimeView
                tollFareView = midTollFareView
                oilBrandView = midOilBrandView
                optionView = midOilOptionView
                repairView = midRepairView
                trafficView = midTrafficView
                nextDistView = midNextDistView
            }
            else -> {
                icView = bottomIcView
                nameView = bottomNameView
                distanceView = bottomDistanceView
                distanceUnitView = bottomDistanceUnitView
                timeView = bottomTimeView
                tollFareView = bottomTollFareView
                // For the bottom panel the oil-brand image comes from bottomOilOptionView and the
                // option image from bottomLpgTypeView.
                oilBrandView = bottomOilOptionView
                optionView = bottomLpgTypeView
                repairView = bottomRepairView
                trafficView = bottomTrafficView
                nextDistView = bottomNextDistView
            }
        }

        // 1. 거리 정보 (dist)
        val roundDist = roundOfDist(curLocation?.distToLocation(rg.location) ?: 0)
        val distPair = getRemainDist(roundDist)
        distanceView.text = distPair.first
        distanceUnitView.text = distPair.second

        // 2. 시간 정보 (time)
        val timeSec = curLocation?.timeToLocation(rg.location) ?: 0
        // Without a current location the time falls back to 0 seconds.
        timeView.text = getKNTimeStrInSecond(timeSec)

        // 3. 아이콘, 이름, 부가 정보
        if (isUiUpdate) {
            // 아이콘 설정 (고속도로 RGType별)
            val rgType = rg.highwayRGType()
            // Only a KNHighwayRG_SA with freightCarRestExist counts as a freight-car rest area.
            val isFreightCar = rg is KNHighwayRG_SA && rg.freightCarRestExist
            val iconName: String = when (rgType) {
                KNHighwayRGType.KNHighwayRGType_SA -> {
                    // Guidance comes from the simulation instance while simulating and from the
                    // regular one otherwise.
                    val guidance = if (NaviStateHolder.isSimulation) KNSDK.sharedSimulGuidance() else KNSDK.sharedGuidance()
                    val routeConfig = guidance?.trip?.routeConfig
                    val isCarHeightNotSet = (routeConfig?.carHeight == -1)
                    val isCarWeightNotSet = (routeConfig?.carWeight == -1)

                    // The truck icon needs a guidance object, the freight flag, and carHeight and
                    // carWeight not both equal to -1. Example: height -1 and weight 5000 pass. A
                    // null routeConfig makes both comparisons false, so the check also passes.
                    if (guidance != null && !(isCarHeightNotSet && isCarWeightNotSet)) {
                        if (isFreightCar) {
                            "ic_highway_box_sa_truck"
                        } else {
                            "ic_highway_box_sa"
                        }
                    } else {
                        "ic_highway_box_sa"
                    }
                }
                KNHighwayRGType.KNHighwayRGType_TG -> "ic_highway_box_tg"
                KNHighwayRGType.KNHighwayRGType_RA -> "ic_highway_box_ra"
                KNHighwayRGType.KNHighwayRGType_JC -> "ic_highway_box_jc"
                KNHighwayRGType.KNHighwayRGType_IC -> "ic_highway_box_ic"
            }
            // The icon is loaded by resource name as a bitmap through ResourceHelper.
            icView.setImageBitmap(ResourceHelper.loadDrawableBitmap(icView.context, iconName))
            nameView.text = rg.nodeName

            when(rg.highwayRGType()) {
                KNHighwayRGType.KNHighwayRGType_SA -> {
                    // nearSas의 두 번째 휴게소
                    val sasList = highwayInfo?.nearSas
                    // nextSasRg is the element at index 1 of nearSas, or null when fewer than two
                    // exist; it is used only for the bottom panel's "다음" distance.
                    var nextSasRg: KNHighwayRG? = null
                    if (sasList != null) {
                        for ((index, sas) in sasList.take(2).withIndex()) {
                            if (index == 1) nextSasRg = sas
                        }
                    }
                    //KNHighwayRG_SA 모델 캐스팅
                    val sa = rg as KNHighwayRG_SA
                    val naviViewState = NaviStateHolder.naviViewState

                    // Outside highway mode the fare line is hidden for top and mid rest areas; the
                    // bottom panel and highway mode show it.
                    if (naviViewState != KNNaviViewState.DriveHighwayMode && (uiType == 0 || uiType == 1)) {
                        tollFareView.visibility = View.GONE
                    } else {
                        tollFareView.visibility = View.VISIBLE
                    }

                    // 유종별 주유/충전소 ID 목록
                    val fuel = NaviStateHolder.carFuel
                    // stIds depends on the fuel: charger IDs for electric, LPG IDs for LPG, gas
                    // station IDs for everything else. It is reused below to decide whether a
                    // price lookup runs.
                    val stIds: List<String>?
                    when (fuel.value) {
                        KNCarFuel.KNCarFuel_Electric -> {
                            stIds = sa.elecChargerStIds
                            if (stIds.isNullOrEmpty() == false) {
                                // Outside highway mode every branch passes -1; in highway mode
                                // electric passes 0, while LPG and gas pass their brand value
                                // converted with toInt.
                                val resourceId : Int = if (naviViewState == KNNaviViewState.DriveHighwayMode) 0 else -1
                                oilBrandView.setHighwayOilIcon(resourceId)
                            } else {
                                oilBrandView.setHighwayOilIcon(-1)
                            }
                        }
                        KNCarFuel.KNCarFuel_LPG -> {
                            val lpgBrand = sa.lpgBrand
                            stIds = sa.lpgStIds
                            if (stIds.isNullOrEmpty() == false) {
                                val resourceId : Int = if (naviViewState == KNNaviViewState.DriveHighwayMode) lpgBrand.toInt() else -1
                                oilBrandView.setHighwayLpgIcon(resourceId)
                            } else {
                                oilBrandView.setHighwayLpgIcon(-1)
                            }
                        }
                        else -> {
                            val gasBrand = sa.gasBrand
                            stIds = sa.gasStIds
                            if (stIds.isNullOrEmpty() == false) {
                                val resourceId : Int = if (naviViewState == KNNaviViewState.DriveHighwayMode) gasBrand.toInt() else -1
                                oilBrandView.setHighwayOilIcon(resourceId)
                            } else {
                                oilBrandView.setHighwayOilIcon(-1)
                            }
                        }
                    }

                    //low price
                    optionView.setLowPriceVisible(false)

                    //정비 여부
                    val hasRepair = sa.repairExist
                    // The repair icon is shown only in highway mode and only when the rest area
                    // reports repairExist.
                    val repairVisibility = naviViewState == KNNaviViewState.DriveHighwayMode && hasRepair
                    repairView.setRepairVisible(repairVisibility)

                    //상호 텍스트 설정
                    tollFareView.text = ""
                    // Both texts are cleared and the fare color reset to white first, so stale
                    // content from a previous RG never stays; outside highway mode the color then
                    // switches to yellow.
                    tollFareView.setTextColor(ContextCompat.getColor(context, R.color.white))
                    nextDistView.text = ""
                    if (naviViewState != KNNaviViewState.DriveHighwayMode) {
                        tollFareView.setTextColor(ContextCompat.getColor(context, R.color.yellow))

                        // Outside highway mode the next rest-area distance goes into the yellow
                        // fare view, and only for the bottom panel with a known next rest area;
                        // otherwise the text is empty.
                        val nextDistText = if (uiType == 2 && nextSasRg != null) {
                            val nextSaRoundedDistance = roundOfDist(rg.location.distToLocation(nextSasRg.location))
                            StringFormatter.format(
                                arrayOf(getKNDistStrNotSpacing(nextSaRoundedDistance)),
                                1,
                                "다음 %s",
                                "format(...)"
                            )
                        } else {
                            ""
                        }

                        tollFareView.text = nextDistText
                    } else {
                        //다음 휴게소 설정
                        val nextDistText = if (uiType == 2 && nextSasRg != null) {
                            val nextSaRoundedDistance = roundOfDist(rg.location.distToLocation(nextSasRg.location))
                            StringFormatter.format(
                                arrayOf(getKNDistStrNotSpacing(nextSaRoundedDistance)),
                                1,
                                "다음 %s",
                                "format(...)"
                            )
                        } else {
                            ""
                        }
                        nextDistView.text = nextDistText

                        // A price lookup runs only in highway mode, when the rest area lists
                        // stations for the current fuel and the fuel is not electric; electric
                        // cars with chargers keep the charger icon (0) here.
                        if (!stIds.isNullOrEmpty()) {
                            if (fuel.value != KNCarFuel.KNCarFuel_Electric) {
                                val carFuelValue = fuel.value

                                // 경로 상 주유소 가격 조회 후 최저가 표시
                                val optionRefresh = OptionRefreshCallback(tollFareView)
                                // The callbacks wrap the option image and the fare text so the POI
                                // detail result can update this panel later.
                                val iconRefresh = IconRefreshCallback(optionView)
                                val guidance = KNSDK.sharedGuidance()
                                // oilStationList is rebuilt on every such bind from the first
                                // route of the regular guidance, keeping only oil-station entries;
                                // checkFirstPoiMatches later reads it for station locations.
                                oilStationList = ArrayList(
                                    guidance?.routesOnGuide?.get(0)?.aroundInfoList()?.filter { aroundInfo ->
                                        aroundInfo.infoType == KNAroundInfoType.KNAroundInfoType_OilStation
                                    } ?: emptyList()
                                )

                                val aroundInfoStationsIds = oilStationList?.map { it.infoId } ?: emptyList()
                                // When the route lists no oil stations, the rest area's own
                                // station IDs are requested instead.
                                val stationIds = if (aroundInfoStationsIds.isEmpty()) {
                                    stIds
                                } else {
                                    aroundInfoStationsIds
                                }

                                // The request receives both the chosen ID list and the rest area's
                                // stIds, along with this component, the fuel and the two
                                // callbacks.
                                KNSDK.reqPoiDetail(stationIds, RouteTable(iconRefresh, this, stIds, carFuelValue, optionRefresh))
                            } else {
                                oilBrandView.setHighwayOilIcon(0)
                            }
                        }

                    }
                }
                // In highway mode the toll fare always shows as "요금 …"; in DriveNormal only the
                // bottom panel shows it and top and mid get empty text.
                KNHighwayRGType.KNHighwayRGType_TG -> {
                    tollFareView.setTextColor(ContextCompat.getColor(context, R.color.yellow))

                    //요금소 통행료
                    if (NaviStateHolder.naviViewState == KNNaviViewState.DriveHighwayMode) {
                        val tollFare = (rg as KNHighwayRG_TG).tollFare
                        tollFareView.text = String.format("요금 %s", getKNCostStr(tollFare))
                    } else {
                        val nextDistText = if (uiType == 2) {
                            val tollFare = (rg as KNHighwayRG_TG).tollFare
                            StringFormatter.format(
                                arrayOf(getKNCostStr(tollFare)),
                                1,
                                "요금 %s",
                                "format(...)"
                            )
                        } else {
                            ""
                        }
                        tollFareView.text = nextDistText
                    }

                    // Empty text hides the fare view. Example: a toll gate in the top panel in
                    // DriveNormal ends up GONE.
                    if (TextUtils.isEmpty(tollFareView.text.toString())) {
                        tollFareView.visibility = View.GONE
                    } else {
                        tollFareView.visibility = View.VISIBLE
                    }
                    //다음 휴게소 없음
                    nextDistView.text = ""
                    //주유 , 저렴한 주유
                    oilBrandView.setHighwayOilIcon(-1)
                    optionView.setLowPriceVisible(false)
                    //정비소
                    repairView.setRepairVisible(false)

                }
                // "화장실 없음" appears only when restRoomExist is false, and only in highway mode or
                // the bottom panel; a rest area with a restroom shows empty text.
                KNHighwayRGType.KNHighwayRGType_RA -> {
                    tollFareView.setTextColor(ContextCompat.getColor(context, R.color.yellow))

                    if (NaviStateHolder.naviViewState == KNNaviViewState.DriveHighwayMode || uiType == 2) {
                        val res = if ((rg as KNHighwayRG_RA).restRoomExist) "" else "화장실 없음"
                        tollFareView.text = res
                    } else {
                        tollFareView.text = ""
                    }

                    nextDistView.text = ""

                    //주유 , 저렴한 주유
                    oilBrandView.setHighwayOilIcon(-1)
                    optionView.setLowPriceVisible(false)
                    //정비소
                    repairView.setRepairVisible(false)
                }
                else -> {
                    // JC and IC have no extra data, so their text and fuel and repair icons are
                    // cleared.
                    nextDistView.text = ""

                    //상호 텍스트 설정
                    tollFareView.text = ""

                    //주유 , 저렴한 주유
                    oilBrandView.setHighwayOilIcon(-1)
                    optionView.setLowPriceVisible(false)
                    //정비소
                    repairView.setRepairVisible(false)
                }
            }

            // 교통 정보 설정
            val trafficIconRes: Int
            // With a nextRg the average traffic state runs from that nearer point to this RG,
            // otherwise from the current location, and it is 0 without a location. % 10 keeps the
            // last decimal digit, so 23 becomes 3 before it is matched to a state.
            val trafficState =
                if (nextRg != null) {
                    nextRg.location.avrTrafStToLocation(rg.location) % 10
                } else {
                    if (curLocation != null) {
                        val result = curLocation!!.avrTrafStToLocation(rg.location)
                        result % 10
                    } else {
                        0
                    }
                }

            // Any digit that matches none of the four listed states uses img_highway_traffic_5.
            trafficIconRes = when (trafficState) {
                KNTrafficState.KNTrafficState_Red.value -> R.drawable.img_highway_traffic_1
                KNTrafficState.KNTrafficState_Orange.value -> R.drawable.img_highway_traffic_2
                KNTrafficState.KNTrafficState_Yellow.value -> R.drawable.img_highway_traffic_3
                KNTrafficState.KNTrafficState_Blue.value -> R.drawable.img_highway_traffic_4
                else -> R.drawable.img_highway_traffic_5
            }

            trafficView.setImageResource(trafficIconRes)

        } else {
            // The partial update refreshes traffic only for the bottom panel, measured from the
            // current location, the same reference the full bind uses there because the bottom has
            // no nextRg.
            if (uiType == 2) {
                // 하단 영역: 현재 위치 기준 교통 상태 갱신
                val startTraffic = curLocation?.avrTrafStToLocation(rg.location) ?: 0
                val trafficState = startTraffic % 10
                val trafficIconRes = when (trafficState) {
                    KNTrafficState.KNTrafficState_Red.value -> R.drawable.img_highway_traffic_1
                    KNTrafficState.KNTrafficState_Orange.value -> R.drawable.img_highway_traffic_2
                    KNTrafficState.KNTrafficState_Yellow.value -> R.drawable.img_highway_traffic_3
                    KNTrafficState.KNTrafficState_Blue.value -> R.drawable.img_highway_traffic_4
                    else -> R.drawable.img_highway_traffic_5
                }

                trafficView.setImageResource(trafficIconRes)
            }
        }
    }

    /**
     * 최저가 아이콘 갱신 콜백
     */
    internal class IconRefreshCallback(private val view: AppCompatImageView) {
        /**
         * Shows or hides the lowest-price marker on the wrapped option image.
         */
        fun callback(isLowPrice: Boolean) {
            view.setLowPriceVisible(isLowPrice)
        }
    }

    /**
     * 가격 문구 갱신 콜백
     */
    internal class OptionRefreshCallback(private val view: KNTextView) {
        /**
         * Replaces the wrapped fare view's text with the given text.
         */
        fun callback(text: String) {
            view.text = text
        }
    }

    /**
     * A station counts only if it has a non-zero price for the current fuel, or, for electric, a
     * non-empty charger connector list; any other fuel always gives false.
     */
    private fun hasFuelPrice(info: KNPoiDetailInfo): Boolean {
        val fuel = NaviStateHolder.carFuel

        when (fuel.value) {
            KNCarFuel.KNCarFuel_Gasoline -> {
                val price = info.oilPrice?.priceG
                if (price != null && price != 0) {
                    return true
                }
            }
            KNCarFuel.KNCarFuel_Diesel -> {
                val price = info.oilPrice?.priceD
                if (price != null && price != 0) {
                    return true
                }
            }
            KNCarFuel.KNCarFuel_LPG -> {
                val price = info.oilPrice?.priceL
                if (price != null && price != 0) {
                    return true
                }
            }
            KNCarFuel.KNCarFuel_Premium_Gasoline -> {
                val price = info.oilPrice?.priceP
                if (price != null && price != 0) {
                    return true
                }
            }
            KNCarFuel.KNCarFuel_Electric -> {
                val chargerTypes = info.placeType?.chargerConnector
                if (chargerTypes.isNullOrEmpty() == false) {
                    return true
                }
            }
            else -> {}
        }

        return false
    }

    /**
     * 가격(같으면 거리) 순으로 정렬했을 때 첫 번째 POI가 주어진 ID인지 확인
     */
    fun checkFirstPoiMatches(s: String, result: KNPoiDetailResult): Boolean {
        // Keeps the details that have a price for the current fuel and stores each one's distance
        // from the current location, or -1 when the station is not in oilStationList or no
        // location exists. It then sorts and checks whether the first poiId equals s. The distance
        // is written into the result's own info objects.
        val matchingInfos = mutableListOf<KNPoiDetailInfo>()

        if (!result.detailList.isNullOrEmpty()) {
            result.detailList!!.forEach { detail ->
                detail.info?.let { info ->
                    if (hasFuelPrice(info)) {
                        // POI details are matched to route stations by comparing poiId with
                        // infoId.
                        val aroundInfo = oilStationList?.find { it.infoId == detail.info!!.poiId }
                        val distance = if (aroundInfo != null && (curLocation != null)) {
                            curLocation!!.distToLocation(aroundInfo.location)
                        } else {
                            -1
                        }
                        info.distance = distance
                        matchingInfos.add(info)
                    }
                }
            }
        }

        // The sort puts the cheapest station first, with distance breaking ties; see
        // compareByFuelPrice for how missing prices are ordered.
        matchingInfos.sortWith(Comparator { first, second -> compareByFuelPrice(first, second) })

        // Returns false when no station had a usable price.
        return if (matchingInfos.isNotEmpty()) {
            matchingInfos[0].poiId == s
        } else {
            false
        }
    }

    /**
     * Orders stations by the current fuel's price. Equal prices, including two nulls, fall back to
     * compareValues on distance, where null sorts first. A non-zero price beats a missing or zero
     * one, and two different non-zero prices compare numerically. Example: 1650 against 1700 is
     * negative, 1650 against 0 gives -1, 0 against 1650 gives 1. Equal prices with distances 300
     * and -1 put the -1 station first.
     */
    private fun compareByFuelPrice(first: KNPoiDetailInfo?, second: KNPoiDetailInfo?): Int {
        val firstPrice = when (NaviStateHolder.carFuel.value) {
            KNCarFuel.KNCarFuel_Gasoline -> first?.oilPrice?.priceG
            KNCarFuel.KNCarFuel_Diesel -> first?.oilPrice?.priceD
            KNCarFuel.KNCarFuel_LPG -> first?.oilPrice?.priceL
            KNCarFuel.KNCarFuel_Premium_Gasoline -> first?.oilPrice?.priceP
            else -> null
        }

        val secondPrice = when (NaviStateHolder.carFuel.value) {
            KNCarFuel.KNCarFuel_Gasoline -> second?.oilPrice?.priceG
            KNCarFuel.KNCarFuel_Diesel -> second?.oilPrice?.priceD
            KNCarFuel.KNCarFuel_LPG -> second?.oilPrice?.priceL
            KNCarFuel.KNCarFuel_Premium_Gasoline -> second?.oilPrice?.priceP
            else -> null
        }

        return when {
            (firstPrice == secondPrice) -> {
                val firstDist = first?.distance
                val secondDist = second?.distance
                compareValues(firstDist, secondDist)
            }

            firstPrice != null && firstPrice != 0 -> {
                when {
                    secondPrice != null && secondPrice != 0 -> {
                        compareValues(firstPrice, secondPrice)
                    }

                    else -> -1
                }
            }

            else -> 1
        }
    }

    /**
     * The ConstraintSet cache keyed by layout ID and orientation lives here, so all instances
     * share it and only onDensityChanged clears it.
     */
    companion object {
        /** ConstraintSet 캐시 (레이아웃 ID, 가로 모드) */
        private val cachedTopConstraintSets = LinkedHashMap<Pair<Int, Boolean>, ConstraintSet>()
    }

}
