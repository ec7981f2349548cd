/*
 * Builds a slide-in bottom menu for the driving screen. It holds device and guidance volume
 * sliders, a dark-mode switch, a horizontally scrolling row of menu buttons and an end-guidance
 * button. initialize must run first: it creates the volume use cases, wires every listener, adds
 * four built-in route buttons and schedules a one-time layout before the first draw. The private
 * show flag drives what is visible: changing it restarts the hide timer and calls checkVisibility,
 * which on the main thread animates the menu in only in the two driving view states and otherwise
 * animates it out. Layout follows orientation, stored size and status-bar height, button spacing
 * follows how many buttons are visible, and user actions go out through delegate callbacks.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.BottomMenuBinding
import com.brisavik.knsdk.livedata.StatusBarInsets
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.BottomMenuAnimationListener
import com.brisavik.knsdk.popupinfo.BottomMenuCustomItemView
import com.brisavik.knsdk.popupinfo.BottomMenuProgressListener
import com.brisavik.knsdk.popupinfo.BottomMenuVolumeListener
import com.brisavik.knsdk.popupinfo.BottomMenuVolumeSeekBarListener
import com.brisavik.knsdk.popupinfo.ButtonAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.GuideEndAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.applyPadding
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.ui.data.KNCustomBottomMenuItem
import com.brisavik.knsdk.ui.data.KNCustomMenuStyle
import com.brisavik.knsdk.ui.data.KNCustomMenuType
import com.brisavik.knsdk.ui.view.KNHideTimerView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import com.brisavik.knsdk.usecase.DeviceVolumeUseCase
import com.brisavik.knsdk.usecase.SetDeviceVolumeUseCase
import com.brisavik.knsdk.usecase.TrackingDeviceVolumeUseCase

import java.util.Timer
import java.util.TimerTask

import kotlin.properties.Delegates

/**
 * Implements KNHideTimerView by supplying timer, timerTask, hideDelaySeconds and hideAction; the
 * start and stop overrides below only pass through to that interface.
 */
class KNComponentBottomMenuView @JvmOverloads constructor(context: Context,
                                 attributeSet: AttributeSet? = null,
                                 defStyle: Int = 0
) : KNComponentView(context, attributeSet, defStyle), KNHideTimerView {

    /**
     * Receives every outward event: guidance end, dark-mode changes and each menu button. All
     * calls are null-safe, so with no delegate the menu still opens and closes but reports
     * nothing.
     */
    internal var delegate: KNComponentBottomMenuViewDelegate? = null
        set(value) { field = value }

    /**
     * Inflated and attached to this view at construction, so every binding child exists before
     * initialize runs.
     */
    val binding: BottomMenuBinding = BottomMenuBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Last size from onSizeChanged, in pixels, and 0 until the first size change. updateLayout
     * reads width for the landscape scroll width, and layoutSubViews reads height for the portrait
     * height cap.
     */
    private var width = 0
    private var height = 0

    // useCase & listener
    lateinit var getDeviceVolumeUseCase: DeviceVolumeUseCase
    /**
     * All three use cases are lateinit and assigned only in initialize, so reading them earlier
     * throws; onDetachedFromWindow absorbs that case in its catch.
     */
    lateinit var volumeSettingUseCase: SetDeviceVolumeUseCase
    lateinit var trackingDeviceVolumeUseCase: TrackingDeviceVolumeUseCase

    // hide timer
    override var timer: Timer? = null
        set(value) { field = value }
    override var timerTask: TimerTask? = null
        set(value) { field = value }

    /**
     * Delay value read by the KNHideTimerView timer logic.
     */
    override val hideDelaySeconds = 10_000L
    /**
     * Closing goes through the show setter, so the timer is stopped and checkVisibility plays the
     * hide animation.
     */
    override fun hideAction() {
        show = false
    }

    // animation
    private var show: Boolean = false
        set(newValue) {
            // Only a real change does work, so repeated false assignments from several close paths
            // do not replay the hide animation through this setter.
            if (field != newValue) {
                field = newValue
                // The timer is always stopped first so an old countdown cannot close a menu that
                // was just reopened; it is restarted only when showing.
                stopHideTimer()

                if (field) {
                    // Reopening starts the button row scrolled back to its first item.
                    binding.bottomMenuMidLayout.fullScroll(View.FOCUS_LEFT)
                    startHideTimer()
                }
                // Runs in both directions; checkVisibility posts to the main thread, so the
                // animation starts after this setter returns.
                checkVisibility()
            }
        }

    /**
     * Read only by updateLayout to show or hide the cancel-route button. The setter does not
     * relayout, so a new value appears on the next updateLayout, for example when the menu is
     * shown or the size changes.
     */
    var useGuideCancel: Boolean = true
        set(newValue) {
            field = newValue
        }

    /**
     * The observer writes the guide seekbar's enabled flag on every assignment, even an unchanged
     * one. applyDeviceVolume writes the same flag, so whichever runs last decides it.
     */
    private var isEnabledVolumeSetting: Boolean by Delegates.observable(true) { _, _, newValue ->
        binding.bottomMenuGuideVolumVolumeSeekBar.isEnabled = newValue
    }

    // 주행중 안내음 볼륨
    internal var sndVolume: Float = 1.0f
        set(newValue) {
            // Progress is the volume times ten, truncated: 1.0 gives 10 and 0.75 gives 7. The
            // seekbar is touched only when the value differs.
            if (field != newValue) {
                field = newValue
                binding.bottomMenuGuideVolumVolumeSeekBar.progress = (field * 10).toInt()
            }
        }

    /**
     * Must run before the view is used: it is the only place the use cases are created and the
     * listeners attached.
     */
    @Throws (IllegalAccessException::class)
    override fun initialize() {
        context.apply {
            getDeviceVolumeUseCase = DeviceVolumeUseCase(context)
            volumeSettingUseCase = SetDeviceVolumeUseCase(context)
            trackingDeviceVolumeUseCase = TrackingDeviceVolumeUseCase(context, getDeviceVolumeUseCase)
            // Starts tracking with fireImmediately = true and a BottomMenuProgressListener bound to
            // this view; trackingDeviceVolumeUseCase.volumeObserver is what onDetachedFromWindow
            // later unregisters.
            trackingDeviceVolumeUseCase.startTracking(fireImmediately = true, BottomMenuProgressListener(this@KNComponentBottomMenuView))
        }

        // binding init and setup
        getDeviceVolumeUseCase.getVolume().let {
            // Progress is set before the change listener is attached, so this first value does not
            // reach BottomMenuVolumeSeekBarListener.
            binding.bottomMenuPhoneVolumeSeekBar.apply {
                progress = it
                setOnSeekBarChangeListener(BottomMenuVolumeSeekBarListener(this@KNComponentBottomMenuView))
            }
            // The same reading decides whether the guidance slider starts enabled: 0 disables it,
            // and anything above 0 enables it.
            this.applyDeviceVolume(it)
        }
        binding.bottomMenuGuideVolumVolumeSeekBar.apply {
            // Starts from the default 1.0 guidance volume, i.e. progress 10, again before the
            // listener is attached.
            progress = (sndVolume * 10).toInt()
            setOnSeekBarChangeListener(BottomMenuVolumeListener(this@KNComponentBottomMenuView))
        }

        // 메뉴 영역 터치 시 이벤트 소비
        binding.bottomMenuMainLayer.setOnTouchListener { _, _ ->
            true
        }

        // 길 안내 종료
        binding.bottomMenuGuideEndLayout.setOnClickListener { view ->
            show = false
            // show = false first stops the timer and queues the hide animation; only then is the
            // delegate told that guidance ended.
            delegate?.bottomMenuViewGuideEnded()
        }

        // Queues the first visibility check; with show false this plays the hide animation, which
        // ends with the view GONE.
        checkVisibility()

        binding.bottomMenuDarkmodeSwitch.setOnCheckedChangeListener { _, isOn ->
            stopHideTimer()
            // The shared state is written before setDarkMode, so that method reads the new value
            // and its switch assignment matches, which keeps this listener from firing again.
            NaviStateHolder.isDarkMode = isOn
            setDarkMode()
            delegate?.bottomMenuViewChangeDarkMode(NaviStateHolder.isDarkMode)
            // The timer is stopped and restarted around the switch, so toggling counts as activity
            // and gives a full delay again.
            startHideTimer()
        }

        // 스크롤 영역 터치 중에는 hide timer 중지
        binding.bottomMenuMidLayout.setOnTouchListener { _, motionEvent ->
            when(motionEvent.action) {
                // DOWN and MOVE pause the timer and return false, so the scroll view still
                // receives them and can scroll.
                MotionEvent.ACTION_DOWN -> {
                    stopHideTimer()
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    stopHideTimer()
                    false
                }
                // UP restarts the countdown; every other action, such as CANCEL, leaves the timer
                // alone. Both are passed on to the scroll view.
                MotionEvent.ACTION_UP -> {
                    startHideTimer()
                    false
                }
                else -> { false }
            }
        }

        // 배경 터치 시 메뉴 닫기
        binding.bottomMenuBg.setOnClickListener { view ->
            show = false
            // The hide animation starts right away instead of waiting for the check that the
            // setter posts.
            stopHideTimer()
            hideWithAnimation()
        }

        // Colors the static parts before any button exists; addMenuItems colors each new button
        // itself.
        setDarkMode()

        // add custom menu
        val customBottomMenuItemList = ArrayList<KNCustomBottomMenuItem>()
        // The four built-in buttons always come first, and setCustomMenu appends after them.
        // Cancel-via starts hidden when the trip has no vias.
        customBottomMenuItemList.add(KNCustomBottomMenuItem(KNCustomMenuType.MENU_FULL_ROUTE))
        customBottomMenuItemList.add(KNCustomBottomMenuItem(KNCustomMenuType.MENU_ANOTHER_ROUTE))
        customBottomMenuItemList.add(KNCustomBottomMenuItem(KNCustomMenuType.MENU_CANCEL_ROUTE))
        customBottomMenuItemList.add(KNCustomBottomMenuItem(KNCustomMenuType.MENU_CANCEL_VIA))
        // addMenuItems ends with updateLayout, so spacing already reflects these four buttons.
        addMenuItems(customBottomMenuItemList)

        // binding.bottomMenuBg가 그려지기 직전에 layout 계산
        binding.bottomMenuBg.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Runs once, just before the background first draws after layout. The listener
                    // then removes itself, and returning true lets that frame draw.
                    layoutSubViews()
                    binding.bottomMenuBg.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            }
        )
        // 접근성
        ViewCompat.setAccessibilityDelegate(binding.bottomMenuDarkmodeSwitchLayout, ButtonAccessibilityDelegate())
        ViewCompat.setAccessibilityDelegate(binding.bottomMenuGuideEndLayout, GuideEndAccessibilityDelegate())
    }

    // 화면 방향에 따라 메뉴 영역의 크기와 위치를 설정한다.
    override fun layoutSubViews() {
        // checkVisibility runs on every relayout, so a resize or view-state change also re-applies
        // the show or hide animation.
        checkVisibility()

        // Inside apply, width, height and the constraint fields belong to the LayoutParams; the
        // view's stored height is reached only through this@KNComponentBottomMenuView.
        binding.bottomMenuMainLayer.layoutParams = (binding.bottomMenuMainLayer.layoutParams as ConstraintLayout.LayoutParams).apply {
            topMargin = 0
            // Landscape spans the whole width and is pinned to both sides at the bottom. Portrait
            // has a fixed width and, with start unset, is pinned to the bottom-end corner.
            if (NaviStateHolder.isLandscape) {
                // 화면 꽉차게
                width = ConstraintLayout.LayoutParams.MATCH_PARENT
                height = context.resources.getDimension(R.dimen.size_340).toInt()
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            } else {
                width = context.resources.getDimension(R.dimen.size_360).toInt()
                val defaultHeight = context.resources.getDimension(R.dimen.size_340).toInt()
                // status bar 영역을 침범하지 않도록
                height = if ((this@KNComponentBottomMenuView.height - StatusBarInsets.getHeight(this@KNComponentBottomMenuView)) < defaultHeight) (this@KNComponentBottomMenuView.height - StatusBarInsets.getHeight(this@KNComponentBottomMenuView)) else defaultHeight
                startToStart = ConstraintLayout.LayoutParams.UNSET
            }
            // End and bottom constraints are the same in both orientations.
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }

        // Button spacing depends on width, so it is recomputed after every relayout.
        updateLayout()
    }

    // 표시되는 메뉴 항목 개수에 따라 항목 간격과 스크롤 영역 폭을 조정한다.
    fun updateLayout() {
        // The first pass sets visibility of the two conditional buttons, the second counts visible
        // ones, and spacing and scroll width are then chosen from that count.
        var menuCount = 0

        for (i in 0 until binding.bottomMenuItems.childCount) {
            // Every child is cast to BottomMenuCustomItemView here, so bottomMenuItems must hold
            // only those; addMenuItems is the only code shown that adds to it.
            val view = binding.bottomMenuItems.getChildAt(i)
            (view as BottomMenuCustomItemView).let {
                if (it.menuType == KNCustomMenuType.MENU_CANCEL_VIA.value) {
                    // Cancel-via is shown only while the current trip has at least one via; with
                    // no guidance the list is null and the button is hidden.
                    val via = KNSDK.sharedGuidance()?.trip?.vias
                    it.visibility = if (via.isNullOrEmpty()) View.GONE else View.VISIBLE
                } else if (it.menuType == KNCustomMenuType.MENU_CANCEL_ROUTE.value) {
                    // Cancel-route follows useGuideCancel.
                    it.visibility = if (useGuideCancel) View.VISIBLE else View.GONE
                }
            }
        }

        for (i in 0 until binding.bottomMenuItems.childCount) {
            val view = binding.bottomMenuItems.getChildAt(i)
            if (view is BottomMenuCustomItemView && view.visibility == View.VISIBLE) {
                menuCount++
            }
        }
        // For example, the four defaults with no vias and useGuideCancel true leave 3 visible,
        // giving size_24; 4 visible gives size_16, and 5 or more give size_12.
        val marginPixel = when (menuCount) {
            0, 1, 2, 3 -> {
                context.resources.getDimension(R.dimen.size_24).toInt()
            }
            4 -> {
                context.resources.getDimension(R.dimen.size_16).toInt()
            }
            else -> {
                context.resources.getDimension(R.dimen.size_12).toInt()
            }
        }

        // Up to 4 visible buttons use a fixed scroll width, either the stored landscape view width
        // or size_360, minus size_42. With 5 or more the width is MATCH_PARENT, so the row
        // scrolls.
        binding.bottomMenuScroll.layoutParams.width = if (menuCount < 5) {
            if (NaviStateHolder.isLandscape) {
                width - context.resources.getDimension(R.dimen.size_42).toInt()
            } else {
                context.resources.getDimension(R.dimen.size_360).toInt() - context.resources.getDimension(R.dimen.size_42).toInt()
            }
        } else {
            LinearLayout.LayoutParams.MATCH_PARENT
        }

        // 첫 항목을 제외한 항목에 왼쪽 간격 적용
        for (i in 1 until binding.bottomMenuItems.childCount) {
            (binding.bottomMenuItems.getChildAt(i) as? BottomMenuCustomItemView)?.let {
                // Hidden buttons also get the margin, but GONE views take no space in a
                // LinearLayout, so gaps appear only between visible buttons.
                val params = it.layoutParams as LinearLayout.LayoutParams
                params.leftMargin = marginPixel
                it.layoutParams = params
            }
        }
    }

    // 화면 밀도 변경 시 크기, 여백, 글자 크기를 다시 적용한다.
    override fun onDensityChanged() {
        // Re-applies every dimension resource, first to the fixed parts and then to each menu
        // button, so sizes follow the current resource values. The helpers take resource ids, not
        // pixels.
        binding.bottomMenuMainLayer.applyPadding(top = R.dimen.size_9, bottom = R.dimen.size_24)

        // 폰 볼륨, 안내 볼륨
        binding.bottomMenuPhoneSndLayout.setSizeDimens(height = R.dimen.size_52)
        binding.bottomMenuPhoneSndLayout.applyMargins(top = R.dimen.size_14, start = R.dimen.size_20, end = R.dimen.size_20)
        binding.bottomMenuPhoneSndTxt.setSizeDimens(R.dimen.size_85, R.dimen.size_24)
        binding.bottomMenuPhoneSndTxt.applyMargins(top = R.dimen.size_8)
        binding.bottomMenuPhoneSndTxt.setTextSizeRes(R.dimen.size_16)
        binding.bottomMenuPhoneVolumDown.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.bottomMenuPhoneVolumDown.applyMargins(top = R.dimen.size_8, start = R.dimen.size_10)
        binding.bottomMenuPhoneVolumeSeekBar.setSizeDimens(height = R.dimen.size_24)
        binding.bottomMenuPhoneVolumeSeekBar.applyMargins(start = R.dimen.size_12, end = R.dimen.size_12)
        binding.bottomMenuPhoneVolumeSeekBar.applyPadding(start = R.dimen.size_13, end = R.dimen.size_13)
        binding.bottomMenuPhoneVolumUp.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.bottomMenuPhoneVolumUp.applyMargins(top = R.dimen.size_8)
        binding.bottomMenuGuideSndLayout.setSizeDimens(height = R.dimen.size_52)
        binding.bottomMenuGuideSndLayout.applyMargins(start = R.dimen.size_20, end = R.dimen.size_20)
        binding.bottomMenuGuideSndTxt.setSizeDimens(R.dimen.size_85, R.dimen.size_24)
        binding.bottomMenuGuideSndTxt.applyMargins(top = R.dimen.size_8)
        binding.bottomMenuGuideSndTxt.setTextSizeRes(R.dimen.size_16)
        binding.bottomMenuGuideVolumDown.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.bottomMenuGuideVolumDown.applyMargins(top = R.dimen.size_8, start = R.dimen.size_10)
        binding.bottomMenuGuideVolumVolumeSeekBar.setSizeDimens(height = R.dimen.size_24)
        binding.bottomMenuGuideVolumVolumeSeekBar.applyMargins(start = R.dimen.size_12, end = R.dimen.size_12)
        binding.bottomMenuGuideVolumVolumeSeekBar.applyPadding(start = R.dimen.size_13, end = R.dimen.size_13)
        binding.bottomMenuGuideVolumUp.setSizeDimens(R.dimen.size_24, R.dimen.size_24)
        binding.bottomMenuGuideVolumUp.applyMargins(top = R.dimen.size_8)
        // 구분선
        binding.bottomMenuMidHLine1.setSizeDimens(height = R.dimen.size_1)
        binding.bottomMenuMidHLine1.applyMargins(start = R.dimen.size_20, end = R.dimen.size_20)
        // 다크 모드
        binding.bottomMenuDarkmodeLayout.setSizeDimens(height = R.dimen.size_56)
        binding.bottomMenuDarkmodeLayout.applyMargins(start = R.dimen.size_20, end = R.dimen.size_20)
        binding.bottomMenuDarkmodeText.setSizeDimens(height = R.dimen.size_24)
        binding.bottomMenuDarkmodeText.setTextSizeRes(R.dimen.size_16)
        binding.bottomMenuDarkmodeSwitchLayout.setSizeDimens(width = R.dimen.size_60)
        binding.bottomMenuDarkmodeSwitch.setSizeDimens(height = R.dimen.size_20)
        // 구분선
        binding.bottomMenuMidHLine2.setSizeDimens(height = R.dimen.size_1)
        binding.bottomMenuMidHLine2.applyMargins(start = R.dimen.size_20, end = R.dimen.size_20)
        // 메뉴 항목 영역
        binding.bottomMenuMidLayout.setSizeDimens(height = R.dimen.size_84)
        binding.bottomMenuMidLayout.applyMargins(start = R.dimen.size_20, end = R.dimen.size_20)
        // 길 안내 종료
        binding.bottomMenuGuideEndLayout.setSizeDimens(height = R.dimen.size_48)
        binding.bottomMenuGuideEndLayout.applyMargins(start = R.dimen.size_20, end = R.dimen.size_20)
        binding.bottomMenuGuideEnd.setTextSizeRes(R.dimen.size_16)

        // 커스텀 메뉴 설정
        for (i in 0 until binding.bottomMenuItems.childCount) {
            (binding.bottomMenuItems.getChildAt(i) as? BottomMenuCustomItemView)?.let {
                // The button layout and clickStyle get the same size_66 square, with the icon and
                // text heights set inside it.
                it.itemLayout.setSizeDimens(R.dimen.size_66, R.dimen.size_66)
                it.itemLayout.applyPadding(top = R.dimen.size_7, bottom = R.dimen.size_7)
                it.icon.setSizeDimens(height = R.dimen.size_32)
                it.text.apply {
                    setSizeDimens(height = R.dimen.size_20)
                    setTextSizeRes(R.dimen.size_14)
                }
                it.click_style.setSizeDimens(R.dimen.size_66, R.dimen.size_66)
            }
        }
    }

    /**
     * Reads NaviStateHolder.isDarkMode and restyles the background, texts, icons and dividers. The
     * guidance volume icons use the _d variants whenever that slider is disabled, in either mode.
     */
    override fun setDarkMode() {
        if (NaviStateHolder.isDarkMode) {
            binding.bottomMenuMainLayer.setBackgroundResource(R.drawable.kn_menu_layout_round_rect_dark)
            binding.bottomMenuPhoneSndTxt.setTextColor(ContextCompat.getColor(context, R.color.white))
            binding.bottomMenuGuideSndTxt.setTextColor(ContextCompat.getColor(context, R.color.white))
            binding.bottomMenuDarkmodeText.setTextColor(ContextCompat.getColor(context, R.color.white))
            binding.bottomMenuPhoneVolumDown.setImageResource(R.drawable.bottom_menu_volume_down_n)
            binding.bottomMenuPhoneVolumUp.setImageResource(R.drawable.bottom_menu_volume_up_n)
            if (binding.bottomMenuGuideVolumVolumeSeekBar.isEnabled) {
                binding.bottomMenuGuideVolumDown.setImageResource(R.drawable.bottom_menu_volume_down_n)
                binding.bottomMenuGuideVolumUp.setImageResource(R.drawable.bottom_menu_volume_up_n)
            } else {
                binding.bottomMenuGuideVolumDown.setImageResource(R.drawable.bottom_menu_volume_down_d)
                binding.bottomMenuGuideVolumUp.setImageResource(R.drawable.bottom_menu_volume_up_d)
            }
            binding.bottomMenuMidHLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_900))
            binding.bottomMenuMidHLine2.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_900))
        } else {
            binding.bottomMenuMainLayer.setBackgroundResource(R.drawable.kn_menu_layout_round_rect)
            binding.bottomMenuPhoneSndTxt.setTextColor(ContextCompat.getColor(context, R.color.blue_gray_950))
            binding.bottomMenuGuideSndTxt.setTextColor(ContextCompat.getColor(context, R.color.blue_gray_950))
            binding.bottomMenuDarkmodeText.setTextColor(ContextCompat.getColor(context, R.color.blue_gray_950))
            binding.bottomMenuPhoneVolumUp.setImageResource(R.drawable.bottom_menu_volume_up)
            binding.bottomMenuPhoneVolumDown.setImageResource(R.drawable.bottom_menu_volume_down)
            if (binding.bottomMenuGuideVolumVolumeSeekBar.isEnabled) {
                binding.bottomMenuGuideVolumUp.setImageResource(R.drawable.bottom_menu_volume_up)
                binding.bottomMenuGuideVolumDown.setImageResource(R.drawable.bottom_menu_volume_down)
            } else {
                binding.bottomMenuGuideVolumDown.setImageResource(R.drawable.bottom_menu_volume_down_d)
                binding.bottomMenuGuideVolumUp.setImageResource(R.drawable.bottom_menu_volume_up_d)
            }
            binding.bottomMenuMidHLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_gray_200))
            binding.bottomMenuMidHLine2.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_gray_200))
        }
        // Keeps the switch in step with the shared state. CompoundButton fires its listener only
        // on a change, so nothing fires when this is reached from the switch itself. When dark
        // mode changed elsewhere, the listener runs once and notifies the delegate.
        binding.bottomMenuDarkmodeSwitch.isChecked = NaviStateHolder.isDarkMode
        for (i in 0 until binding.bottomMenuItems.childCount) {
            (binding.bottomMenuItems.getChildAt(i) as? BottomMenuCustomItemView)?.let {
                // Each button refreshes its icon for the mode, sets its text color and re-applies
                // its style.
                it.updateIconState()
                it.text.setTextColor(
                    ContextCompat.getColor(context,
                    if (NaviStateHolder.isDarkMode) R.color.white else R.color.blue_gray_950)
                )
                it.applyStyle(null)
            }
        }
        // Sends a focused accessibility event from the switch layout after every restyle,
        // including the first one from initialize.
        binding.bottomMenuDarkmodeSwitchLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    override fun setViewState() {
        // Leaving the two driving states forces show false, while inside them show is left as it
        // is; layoutSubViews then re-runs checkVisibility either way.
        when (NaviStateHolder.naviViewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                // do nothing
            }
            else -> {
                show = false
            }
        }
        layoutSubViews()
    }

    override fun checkVisibility() {
        // Posted to the main looper, so it may be called from any thread. show and the view state
        // are read when the post runs, not when it was queued.
        Handler(Looper.getMainLooper()).post {
            when (NaviStateHolder.naviViewState) {
                KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode -> {
                    if (show) {
                        // Showing recomputes button visibility first, then plays the show
                        // animation and makes the view visible.
                        updateLayout()
                        val anim = AnimationUtils.loadAnimation(context, R.anim.kn_bottom_menu_show)
                        binding.bottomMenuMainLayer.startAnimation(anim)
                        anim.setAnimationListener(BottomMenuAnimationListener(this@KNComponentBottomMenuView))
                        visibility = View.VISIBLE
                    } else {
                        // Every other case plays the hide animation, which ends with the view
                        // GONE.
                        hideWithAnimation()
                    }
                }

                else -> {
                    hideWithAnimation()
                }
            }
        }
    }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The stored size feeds the portrait height cap and the landscape scroll width, so layout
        // is redone on every size change.
        height = h
        width = w
        layoutSubViews()
    }

    override fun startHideTimer() {
        super.startHideTimer()
    }

    override fun stopHideTimer() {
        super.stopHideTimer()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        try {
            // If initialize never ran, the uninitialized lateinit throws here, and that exception
            // is caught as well.
            trackingDeviceVolumeUseCase.context.contentResolver.unregisterContentObserver(trackingDeviceVolumeUseCase.volumeObserver)
        } catch (ignored: Exception) {
            // 이미 해제된 경우 무시
        }
        // Stops any pending countdown so it cannot act on a detached view.
        stopHideTimer()
    }

    // 커스텀 메뉴 관리
    fun setCustomMenu(itemList: List<KNCustomBottomMenuItem>) {
        // Accepts 1 to 4 items; an empty or longer list throws ArrayIndexOutOfBoundsException.
        // Items are appended after the buttons already present, so with the four defaults up to
        // eight can exist.
        if (itemList.isEmpty() || itemList.size > 4) {
            throw ArrayIndexOutOfBoundsException("array max count is 4")
        }
        addMenuItems(itemList)
    }

    fun dispatchMenuClick(menuId: Int, toggleState: Boolean?, disabled: Boolean) {
        // Any click restarts the countdown from zero.
        stopHideTimer()
        startHideTimer()

        if (menuId == KNCustomMenuType.MENU_FULL_ROUTE.value) {
            // 전경로
            delegate?.bottomMenuViewFullRoute()
        } else if (menuId == KNCustomMenuType.MENU_ANOTHER_ROUTE.value) {
            // 다른경로
            if (!disabled) {
                // Another-route closes the menu only when its button is not disabled, but the
                // delegate is called in both cases.
                hideWithAnimation()
                show = false
            }
            delegate?.bottomMenuViewAnotherRoute()
        } else if (menuId == KNCustomMenuType.MENU_CANCEL_ROUTE.value) {
            // 경로취소
            delegate?.bottomMenuViewCancelRoute()
        } else if (menuId == KNCustomMenuType.MENU_CANCEL_VIA.value) {
            // 경유지삭제
            hideWithAnimation()
            show = false
            // Remove-via closes the menu; full-route and cancel-route leave the menu open.
            delegate?.bottomMenuViewRemoveVia()
        } else {
            // custom button
            // toggle state가 null이 아니면 토글 버튼이기 때문에 숨기지 않는다.
            if (toggleState == null) {
                hideWithAnimation()
                show = false
            }
            // The delegate gets the id relative to MENU_CUSTOM: an item whose menuId is
            // MENU_CUSTOM.value + 2 arrives as 2.
            delegate?.bottomMenuViewCustomButtonClick(
                menuId - KNCustomMenuType.MENU_CUSTOM.value,
                toggleState
            )
        }
    }

    // 닫기 애니메이션 후 메뉴를 숨긴다.
    fun hideWithAnimation() {
        // Plays the hide animation on the panel. When it starts, the background animates too, and
        // when it ends the whole view becomes GONE. show is not changed here, so callers that want
        // the state closed also set it.
        val anim = AnimationUtils.loadAnimation(context, R.anim.kn_bottom_menu_hide).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    binding.bottomMenuBg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.kn_bottom_menu_bg_hide))
                }
                override fun onAnimationEnd(animation: Animation?) {
                    visibility = View.GONE
                }
                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
        binding.bottomMenuMainLayer.startAnimation(anim)
    }

    // 기기 볼륨에 따라 안내 볼륨 조절 가능 여부를 갱신한다.
    fun applyDeviceVolume(volume: Int) {
        // Posted to this view's queue, so it can be called from any thread. It acts only on a
        // transition: a disabled slider with volume above 0 is enabled with mode icons, and an
        // enabled slider with volume at 0 or below is disabled with _d icons.
        post {
            if (!binding.bottomMenuGuideVolumVolumeSeekBar.isEnabled && volume > 0) {
                binding.bottomMenuGuideVolumVolumeSeekBar.isEnabled = true
                binding.bottomMenuGuideVolumUp.setImageResource(if (!NaviStateHolder.isDarkMode) R.drawable.bottom_menu_volume_up else R.drawable.bottom_menu_volume_up_n)
                binding.bottomMenuGuideVolumDown.setImageResource(if (!NaviStateHolder.isDarkMode) R.drawable.bottom_menu_volume_down else R.drawable.bottom_menu_volume_down_n)
            } else if (binding.bottomMenuGuideVolumVolumeSeekBar.isEnabled && volume <= 0) {
                binding.bottomMenuGuideVolumVolumeSeekBar.isEnabled = false
                binding.bottomMenuGuideVolumUp.setImageResource(R.drawable.bottom_menu_volume_up_d)
                binding.bottomMenuGuideVolumDown.setImageResource(R.drawable.bottom_menu_volume_down_d)
            }
        }
    }

    /**
     * update guide volume and toggle the menu
     * @param volume volume target value to be changed
     * @param setEnable Whether or not to change the availability of volume adjustment
     */
    fun updateVolume(volume: Float, setEnable: Boolean) {
        // Order is enable state, then volume, then toggle. For example, updateVolume(0.5f, true)
        // enables the slider, sets progress 5, and opens a closed menu or closes an open one.
        this.isEnabledVolumeSetting = setEnable
        this.sndVolume = volume
        this.show = !show
    }

    fun addMenuItems(customBottomMenuItemList: List<KNCustomBottomMenuItem>) {
        // Each item becomes a BottomMenuCustomItemView appended to the row; inside apply, text,
        // visibility and id refer to the new item view.
        customBottomMenuItemList.forEach { itemData ->
            BottomMenuCustomItemView(context).apply {
                normalIconRes = itemData.icon
                activeIconRes = itemData.icon_n
                updateIconState()
                text.apply {
                    setText(itemData.name)
                    setTextColor(ContextCompat.getColor(context,
                        if (NaviStateHolder.isDarkMode) R.color.white else R.color.blue_gray_950))
                }
                menuType = itemData.menuId
                setItemActivated(itemData.toggleOn)
                applyStyle(itemData.style)
                // 경유지가 없으면 경유지삭제 버튼 숨김
                if (itemData.menuId == KNCustomMenuType.MENU_CANCEL_VIA.value) {
                    val via = KNSDK.sharedGuidance()?.trip?.vias
                    // Same via rule as updateLayout, so the button is already hidden before the
                    // first layout pass.
                    visibility = if (via.isNullOrEmpty()) GONE else VISIBLE
                }
                // Toggle-style buttons flip their activated state before dispatching, so the
                // delegate receives the new state. Other styles pass null, which dispatchMenuClick
                // treats as a plain button.
                setOnClickListener {
                    val itemView = it as BottomMenuCustomItemView
                    if (itemView.style == KNCustomMenuStyle.MENU_BUTTON_TOGGLE) {
                        itemView.setItemActivated(!itemView.activated)
                        dispatchMenuClick(itemData.menuId, itemView.activated, itemView.disabled)
                    } else {
                        dispatchMenuClick(itemData.menuId, null, itemView.disabled)
                    }
                }
                // Screen readers announce the item as a Button named by its label text, read at
                // the time the node info is built.
                ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.className = Button::class.java.name
                        info.contentDescription = text.text
                    }
                })
                // Each item gets a freshly generated id, so no two items share one.
                id = ConstraintLayout.generateViewId()
            }.let {
                binding.bottomMenuItems.addView(it)
            }
        }
        // Spacing and scroll width are recomputed once, after all items are added.
        updateLayout()
    }

    /**
     * Nothing is applied here; status-bar space is read from StatusBarInsets inside layoutSubViews
     * instead.
     */
    override fun setComponentValue() {}

    override fun setStatusBarHeight() {}
}
