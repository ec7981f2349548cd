/*
 * Shows a full-screen, transparent summary dialog after a drive, with distance, drive time and
 * toll cost, and closes it on its own after a 20-second countdown. onCreateView inflates the
 * layout and builds the binding. onShow fills the views, wires the clicks and restarts the
 * countdown, and onDestroyView drops the binding. Every path that stops the countdown runs the
 * same steps on the shared wrapper state: cancel the timer, mark it CANCELED, and fire onCancel
 * only if it was TICKING. A SharedPreferences timestamp limits how often the score prompt can
 * appear instead of a random arrival image.
 */
package com.brisavik.knsdk.driveresult

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBindings
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.DriveResultBinding
import com.brisavik.knsdk.naviview.DebouncedClickListener
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.ui.utils.KNCountDownTimerWrapper
import com.brisavik.knsdk.ui.utils.WrapperCountDownTimer
import com.brisavik.knsdk.ui.utils.getKNCostStr
import com.brisavik.knsdk.ui.utils.getKNTimeStrWithSecond
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.view.KNCircleProgress
import com.brisavik.knsdk.ui.view.KNTextView

/**
 * The score prompt needs three things: showScore is true, the trip's elapsed distance is at least
 * minDistance, and at least intervalDays have passed since the prompt was last shown. A null trip
 * leaves every result view unfilled.
 */
class DriveResultDialog(
    val trip: KNTrip?,
    val minDistance: Int,
    val intervalDays: Int,
    val showScore: Boolean
) : DialogFragment() {
    var dismissCallback: (() -> Unit)? = null // 하단 닫기 버튼으로 다이얼로그를 닫을 때 실행할 콜백

    /**
     * The binding is set only between onCreateView and onDestroyView, so timer callbacks and click
     * handlers use safe calls and do nothing once it is cleared.
     */
    var binding: DriveResultBinding? = null
    val timeoutMillis = 20000L
    /**
     * Worked example: with 12500 ms left, progress is 12500/20000*100 = 62 and the text is
     * 12500/1000+1 = "13". The display counts from 20 down to 1 rather than 19 down to 0. The text
     * is written only when it changes, not on every tick.
     */
    val countDownTimer: KNCountDownTimerWrapper = KNCountDownTimerWrapper().apply {
        onTick = { millisUntilFinished ->
            val progress = ((millisUntilFinished.toFloat() / timeoutMillis) * 100).toInt()
            binding?.progress?.setProgress(progress)
            val timeText = ((millisUntilFinished / 1000) + 1).toString()
            if (binding?.countText?.text != timeText) {
                binding?.countText?.text = timeText
            }
        }
        // A natural finish runs the same cancel sequence as the close paths, so state ends as
        // CANCELED. It then dismisses allowing state loss, so it can close even after the host has
        // saved its state.
        onFinish = {
            countDownTimer.timer?.cancel()
            val previousState = countDownTimer.state
            countDownTimer.state = KNCountDownTimerWrapper.State.CANCELED
            if (previousState == KNCountDownTimerWrapper.State.TICKING) {
                countDownTimer.onCancel?.invoke()
            }
            dismissAllowingStateLoss()
        }
        onStart = {}
    }

    private fun onShow(dialog: DialogInterface) {
        bindResultViews()
        setClickListeners()

        // 진행 중인 카운트다운을 취소하고 제한 시간으로 다시 시작
        countDownTimer.timer?.cancel()
        val previousState = countDownTimer.state
        countDownTimer.state = KNCountDownTimerWrapper.State.CANCELED
        if (previousState == KNCountDownTimerWrapper.State.TICKING) {
            countDownTimer.onCancel?.invoke()
        }
        countDownTimer.state = KNCountDownTimerWrapper.State.READY
        val timer = WrapperCountDownTimer(timeoutMillis, countDownTimer)
        countDownTimer.timer = timer
        timer.start()

        // 다이얼로그가 표시된 후 결과 레이아웃과 닫기 버튼을 포커스 가능하도록 설정
        binding!!.resultLayout.focusable = View.FOCUSABLE
        binding!!.closeBtn.focusable = View.FOCUSABLE
    }

    fun bindResultViews() {
        val trip = trip ?: return
        val (dist, distUnit) = getRemainDist(trip.elapsedDist())
        binding?.distText?.text = "$dist$distUnit"
        binding?.driveTimeText?.text = getKNTimeStrWithSecond(trip.elapsedTime())
        binding?.tollFeeLabel?.text = "통행료"
        binding?.tollFeeText?.text = getKNCostStr(trip.elapsedCost())
        binding?.closeText?.text = "닫기"

        val distance = trip.elapsedDist()
        val day = intervalDays
        val showScore = showScore
        // A missing timestamp, or a null context, reads as 0, so the interval check passes. Worked
        // example: intervalDays 7 needs 7*24*60*60*1000 = 604,800,000 ms since the stored time.
        val isShowScore = if (showScore && distance >= minDistance) {
            val sharedPref = context?.getSharedPreferences("drive_result_prefs", Context.MODE_PRIVATE)
            val lastShownDate = sharedPref?.getLong("last_score_shown_date", 0L) ?: 0L

            // day 일 이상 지났는지 확인
            val currentTime = System.currentTimeMillis()
            currentTime - lastShownDate >= day * 24 * 60 * 60 * 1000L
        } else {
            false
        }

        if (isShowScore) {
            binding?.arriveImg?.visibility = View.GONE
            binding?.mainText?.visibility = View.VISIBLE
            binding?.checkScoreBtn?.visibility = View.VISIBLE

            // Saving the time when the prompt is shown starts the next interval now. A failing
            // write is ignored so the dialog still shows.
            try {
                context?.getSharedPreferences("drive_result_prefs", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putLong("last_score_shown_date", System.currentTimeMillis())
                    ?.apply()
            } catch (e: Exception) {}

        } else {
            binding?.arriveImg?.visibility = View.VISIBLE
            binding?.mainText?.visibility = View.GONE
            binding?.checkScoreBtn?.visibility = View.GONE

            // (0..5) includes both ends, so each of the six arrival images can be picked.
            val image = when ((0..5).random()) {
                0 -> R.drawable.kn_navi_view_component_driving_result_view_icon_0
                1 -> R.drawable.kn_navi_view_component_driving_result_view_icon_1
                2 -> R.drawable.kn_navi_view_component_driving_result_view_icon_2
                3 -> R.drawable.kn_navi_view_component_driving_result_view_icon_3
                4 -> R.drawable.kn_navi_view_component_driving_result_view_icon_4
                5 -> R.drawable.kn_navi_view_component_driving_result_view_icon_5
                else -> R.drawable.kn_navi_view_component_driving_result_view_icon_0
            }
            binding?.arriveImg?.setImageResource(image)
        }
    }

    /**
     * The width follows NaviStateHolder.isLandscape rather than newConfig: size_88 in landscape,
     * size_48 otherwise. The params are assigned back to the view so the new width takes effect.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val closeLayout = binding?.closeBottomView?.layoutParams
        if (NaviStateHolder.isLandscape) {
            closeLayout?.let {
                it.width = context!!.resources.getDimension(R.dimen.size_88).toInt()
            }
        } else {
            closeLayout?.let {
                it.width = context!!.resources.getDimension(R.dimen.size_48).toInt()
            }
        }
        binding?.closeBottomView?.layoutParams = closeLayout
    }

    /**
     * The window is set up before inflation because requestFeature must run before content is
     * added. No title, a transparent background and no dim let the layout draw the whole screen.
     * Touching outside does not cancel the dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.window?.run {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0f)
        }
        dialog?.setCanceledOnTouchOutside(false)

        // The decor view is kept out of accessibility, so only the delegated views inside it are
        // announced. The show listener is how onShow runs once the dialog appears.
        dialog?.window?.decorView?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        dialog?.setTitle("")
        dialog?.setOnShowListener { onShow(it) }

        val view = inflater.inflate(R.layout.dialog_drive_result, container, false)
        // 필수 뷰를 차례로 찾고, 하나라도 없으면 그 ID로 예외를 던짐
        var id = R.id.dialog_drive_result_arrive_img_view
        run findViews@{
            val arriveImg = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_background
            ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_bottom_guideline
            ViewBindings.findChildViewById<View>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_check_score_btn
            val checkScoreBtn = ViewBindings.findChildViewById<RelativeLayout>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_checkin_img_bottom_guide
            ViewBindings.findChildViewById<View>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_close_bottom_view
            val closeBottomView = ViewBindings.findChildViewById<View>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_close_btn
            val closeBtn = ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_constraint_layout
            ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_count_text
            val countText = ViewBindings.findChildViewById<KNTextView>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_dist_text
            val distText = ViewBindings.findChildViewById<KNTextView>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_drive_time
            val driveTimeText = ViewBindings.findChildViewById<KNTextView>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_progress
            val progress = ViewBindings.findChildViewById<KNCircleProgress>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_progress_container
            ViewBindings.findChildViewById<FrameLayout>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_text_divider
            ViewBindings.findChildViewById<View>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_text_view
            val closeText = ViewBindings.findChildViewById<KNTextView>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_toll_fee_text
            val tollFeeText = ViewBindings.findChildViewById<KNTextView>(view, id) ?: return@findViews
            id = R.id.dialog_drive_result_toll_fee_text_label
            val tollFeeLabel = ViewBindings.findChildViewById<KNTextView>(view, id) ?: return@findViews
            id = R.id.dialog_main_txt
            val mainText = ViewBindings.findChildViewById<KNTextView>(view, id) ?: return@findViews
            id = R.id.dialog_result_layout
            val resultLayout = ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@findViews

            // The layout's root is expected to be a ConstraintLayout; it becomes the binding root
            // and the returned view.
            val root = view as ConstraintLayout
            binding = DriveResultBinding(
                root, arriveImg, checkScoreBtn, closeBottomView, closeBtn, countText,
                distText, driveTimeText, progress, closeText, tollFeeText,
                tollFeeLabel, mainText, resultLayout
            )
            return root
        }
        // This is reached only when a required view is missing.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * The countdown stops here so that no tick or finish runs after the fragment is destroyed.
     */
    override fun onDestroy() {
        countDownTimer.timer?.cancel()
        val previousState = countDownTimer.state
        countDownTimer.state = KNCountDownTimerWrapper.State.CANCELED
        if (previousState == KNCountDownTimerWrapper.State.TICKING) {
            countDownTimer.onCancel?.invoke()
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is cleared after super, so later timer ticks find no views to update.
        binding = null
    }

    override fun onStart() {
        super.onStart()
        // The window is sized here because the dialog window is ready by onStart. MATCH_PARENT in
        // both directions makes the dialog full-screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The result layout gets a delegate that is given this fragment, and the close button gets
        // an announcing delegate. Both rely on the binding from onCreateView.
        ViewCompat.setAccessibilityDelegate(
            binding!!.resultLayout,
            ScoreAccessibilityDelegate(this)
        )

        ViewCompat.setAccessibilityDelegate(
            binding!!.closeBtn,
            AnnounceAccessibilityDelegate()
        )
    }

    /**
     * The score button opens the web page. closeBtn is debounced, stops the countdown and
     * dismisses without calling dismissCallback. closeBottomView goes through onCloseClick, which
     * also calls dismissCallback.
     */
    fun setClickListeners() {
        binding?.checkScoreBtn?.setOnClickListener { view ->
            openScoreWebPage(view)
        }

        binding?.closeBtn?.setOnClickListener(DebouncedClickListener {
            countDownTimer.timer?.cancel()
            val previousState = countDownTimer.state
            countDownTimer.state = KNCountDownTimerWrapper.State.CANCELED
            if (previousState == KNCountDownTimerWrapper.State.TICKING) {
                countDownTimer.onCancel?.invoke()
            }
            dismissAllowingStateLoss()
        })

        binding?.closeBottomView?.setOnClickListener(::onCloseClick)
    }

    /**
     * dismissCallback runs after the dismiss request. Any exception from the cancel steps, the
     * dismiss or the callback is swallowed, so a failing callback cannot crash the tap.
     */
    private fun onCloseClick(view: View) {
        try {
            countDownTimer.timer?.cancel()
            val previousState = countDownTimer.state
            countDownTimer.state = KNCountDownTimerWrapper.State.CANCELED
            if (previousState == KNCountDownTimerWrapper.State.TICKING) {
                countDownTimer.onCancel?.invoke()
            }
            dismissAllowingStateLoss()
            // 다이얼로그가 닫힐 때 콜백 호출
            dismissCallback?.invoke()
        } catch (e: Exception) {
            // 예외 발생 시 무시
        }
    }

    /**
     * The fixed URL is opened with an ACTION_VIEW intent. If there is no context nothing happens.
     * If no activity can handle the intent, the exception is ignored and the dialog stays open
     * while the countdown keeps running.
     */
    private fun openScoreWebPage(view: View) {
        val scoreWebUrl = "https://score.example/web2app/bridge?action=navi%3A%2F%2Fcommon%3Fdata%3D%7B%22page%22%3A%22drive_life%22%7D%26ref%3Dmap"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scoreWebUrl))
        try {
            context?.startActivity(intent)
        } catch (e: Exception) {
            // 예외 발생 시 무시
        }
    }
}
