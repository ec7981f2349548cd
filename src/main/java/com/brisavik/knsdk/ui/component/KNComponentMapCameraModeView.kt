/*
 * Shows a button that asks the delegate to change the map camera mode, visible only in touch view
 * states. The icon follows carFuelHolder's cameraMode through an observer added in initialize and
 * removed on detach. It is redrawn in the dark or light variant when dark mode changes. A click
 * within 500 ms of the previous one is dropped. Layout applies a ConstraintSet cloned from the
 * layout resource and cached per landscape flag in a companion map shared by all instances.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.databinding.CameraModeBinding
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.navistate.ValueObserver
import com.brisavik.knsdk.popupinfo.MapModeAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.setPaddingRes
import com.brisavik.knsdk.ui.view.KNNaviViewState

/**
 * 지도 카메라 모드 변경 버튼 view
 */
internal class KNComponentMapCameraModeView
    @JvmOverloads
    constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyle: Int = 0,
    ) : KNComponentView(
            context,
            attributeSet,
            defStyle,
        ) {
        private val binding: CameraModeBinding =
            CameraModeBinding.inflate(LayoutInflater.from(context), this)
        var delegate: KNComponentMapCameraModeViewDelegate? = null

        // The observer is held in a field so that the same instance can be removed on detach.
        private val onModeChange =
            object : ValueObserver<MapViewCameraMode> {
                override fun onChanged(value: MapViewCameraMode) {
                    updateCameraModeIcon(value)
                }
            }

        // Starting at 0 lets the first click pass once uptime exceeds 500 ms.
        private var lastClickTime: Long = 0

        // region KNComponentView
        override fun initialize() {
            binding.mapCameraModeBtn.setOnClickListener { onCameraButtonClick(it) }

            checkVisibility()

            NaviStateHolder.cameraMode.run {
                // The icon is set from the current mode before observing, so it is correct before
                // any change arrives.
                updateCameraModeIcon(value)
                addObserver(this@KNComponentMapCameraModeView.onModeChange)
            }
            ViewCompat.setAccessibilityDelegate(binding.root, MapModeAccessibilityDelegate())
        }

        override fun setComponentValue() {
        }

        override fun layoutSubViews() {
            checkVisibility()

            // 레이아웃과 가로 모드 여부별로 ConstraintSet 캐시
            constraintSetCache.getOrPut(R.layout.view_map_camera_mode to NaviStateHolder.isLandscape) {
                // Built once per layout and orientation key; later calls apply the cached set.
                ConstraintSet().apply {
                    clone(context, R.layout.view_map_camera_mode)
                }
            }.applyTo(getChildAt(0) as ConstraintLayout)
        }

        override fun setDarkMode() {
            binding.mapCameraModeBtn.setBackgroundResource(
                if (NaviStateHolder.isDarkMode) {
                    R.drawable.drawable_button_with_shadow_n
                } else {
                    R.drawable.drawable_button_with_shadow
                },
            )

            // The icon also depends on dark mode, so it is picked again here.
            updateCameraModeIcon(NaviStateHolder.cameraMode.value)
        }

        override fun setStatusBarHeight() {
        }

        override fun setViewState() {
            // Reuses layoutSubViews, which also rechecks visibility.
            layoutSubViews()
        }

        override fun onDensityChanged() {
            // The cached sets hold sizes resolved at the old density, so they are dropped for
            // every instance.
            constraintSetCache.clear()

            binding.mapCameraModeBtn.setPaddingRes(R.dimen.size_7)
        }

        override fun checkVisibility() {
            visibility =
                when (NaviStateHolder.naviViewState) {
                    KNNaviViewState.DriveTouch, KNNaviViewState.SafetyTouch -> View.VISIBLE
                    else -> View.GONE
                }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()

            NaviStateHolder.cameraMode.removeObserver(onModeChange)
        }
        // endregion

        private fun onCameraButtonClick(ignore: View?) {
            val now = SystemClock.uptimeMillis()
            val timeDiff = now - lastClickTime
            lastClickTime = now
            // Every click updates lastClickTime, even a dropped one. Clicks at 1000, 1300 and 1900
            // ms send only the third, which comes 600 ms after the second.
            if (timeDiff > 500) {
                delegate?.mapCameraModeViewDidUpdateMapMode()
            }
        }

        private fun updateCameraModeIcon(cameraMode: MapViewCameraMode) {
            if (NaviStateHolder.isDarkMode) {
                binding.mapCameraModeBtn.setImageResource(
                    if (cameraMode === MapViewCameraMode.Top) {
                        R.drawable.ic_drive_2_d_n
                    } else {
                        R.drawable.ic_drive_3_d_n
                    },
                )
            } else {
                binding.mapCameraModeBtn.setImageResource(
                    if (cameraMode === MapViewCameraMode.Top) R.drawable.ic_drive_2_d else R.drawable.ic_drive_3_d,
                )
            }
        }

        companion object {
            /**
             * Static and unbounded, keyed by layout id and landscape flag.
             */
            private val constraintSetCache: LinkedHashMap<Pair<Int, Boolean>, ConstraintSet> = LinkedHashMap<Pair<Int, Boolean>, ConstraintSet>()
        }
    }
