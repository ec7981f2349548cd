/*
 * Shows one road-safety sign for the current hazard: a speed or enforcement camera, a
 * speed-enforcement section, a caution point or a child protection zone, plus auxiliary badges for
 * remaining distance, section average speed and remaining time, bus lane and rear camera.
 * Assigning safety or safetyZone calls updateSign, which restyles the image, number and auxiliary
 * panels and then calls setComponentValue to fill in live values from curLocation and to start or
 * stop violation blinking. Blinking is a 500 ms timer owned by at most one sign view that toggles
 * the shared NaviStateHolder.blinkHolder, while NaviStateHolder.orderFlags holds one bit per sign
 * order so that only one view starts a timer. The report button builds a JSON report about the
 * nearest hazard and passes it to the delegate.
 */
package com.brisavik.knsdk.ui.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.brisavik.knsdk.KNLocationType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KN_DEBUG_MODE
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.ui.databinding.SignViewBinding
import com.brisavik.knsdk.debugholder.LoggerHolder
import com.brisavik.knsdk.guidance.knguidance.KNGuideState
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNBusLane
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNSafetyZone
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafetyCode
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafetyType
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_Camera
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_Caution
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_Section
import com.brisavik.knsdk.guidance.knguidance.safetyguide.objects.KNSafety_SectionSegment
import com.brisavik.knsdk.livedata.ClickListener
import com.brisavik.knsdk.livedata.ResourceHelper
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.popupinfo.SignAccessibilityDelegate
import com.brisavik.knsdk.popupinfo.applyMargins
import com.brisavik.knsdk.popupinfo.setSizeDimens
import com.brisavik.knsdk.popupinfo.setTextSizeRes
import com.brisavik.knsdk.ui.utils.getMeterToStr
import com.brisavik.knsdk.ui.utils.getRemainDist
import com.brisavik.knsdk.ui.utils.getTonToStr
import com.brisavik.knsdk.ui.utils.roundOfDist
import com.brisavik.knsdk.ui.view.KNNaviViewState
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import org.json.JSONObject

/**
 * Several sign views can exist at once and are told apart by order and secondFlags; they
 * coordinate only through NaviStateHolder, so every change to blinking must keep orderFlags, timer
 * and blinkHolder consistent with one another.
 */
class KNComponentSignView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : KNComponentView(context, attributeSet, defStyle) {
    /**
     * Inflated with attachToParent set to true, so the layout's children are added directly under
     * this view; every panel is reached through this binding, and getBinding exposes it.
     */
    internal val binding = SignViewBinding.inflate(LayoutInflater.from(context), this, true)

    /** KNSafety(위험요소, 과속단속 등등)
     *
     * */
    var safety: KNSafety? = null
        set(value) {
            // The redraw runs only when the new value is not equal to the old one, so changing
            // fields inside the same object does not trigger updateSign through this setter.
            if (field != value) {
                field = value
                updateSign()
            }
        }

    /**
     * When true, checkVisibility hides this view even while a hazard is set, and a view with the
     * Second order only drives violation blinking while this is true.
     */
    var secondFlags = false
    /**
     * Receives the report payload from the report button, or null when no report could be built.
     */
    var delegate: KNComponentSignViewDelegate? = null

    //과속 옵져버 timer
    private var timer: Timer? = null

    /**
     * Its value is this view's bit in NaviStateHolder.orderFlags; the First view drives blinking
     * for cameras and sections, and the Second view only for cameras and only while secondFlags is
     * set.
     */
    private var order = KNSignViewOrder.KNSignView_First
    /**
     * Position of the hazard last reported; the click handler compares it to the new hazard's
     * position and skips building a report when they match.
     */
    private var reportedPos: DoublePoint? = null
    /**
     * Shows the rear-camera badge for any safety code, including codes that are not rear-camera
     * codes themselves.
     */
    var backwardCamera = false
    var curSpeed = 0
    /**
     * Read from the index XML attribute, with 2 as the default; only a view with index 0 publishes
     * its visibility to NaviStateHolder.visibleState.
     */
    private var displayIndex = 2

    /**
     * A non-null zone beats a caution-type safety in updateSign, but camera and section safeties
     * are drawn before the zone is checked.
     */
    var safetyZone: KNSafetyZone? = null
        set(value) {
            if (field != value) {
                field = value
                updateSign()
            }
        }

    // 버스 전용차로 옵져빙관련(도로데이터)
    var busLane: KNBusLane? = null

    init {
        attributeSet?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.KNComponentSignView)

            try {
                // getInt returns 2 when the attribute is absent; if reading throws a
                // RuntimeException, the exception is swallowed and displayIndex keeps 2.
                displayIndex = ta.getInt(R.styleable.KNComponentSignView_index, 2)
            } catch (e: RuntimeException) {

            }


            // The typed array is recycled on every path because the catch above does not rethrow.
            ta.recycle()
        }

        binding.signReport.setOnClickListener(object : ClickListener() {
            override fun onClick() {
                var msg: JSONObject? = null
                // Reads from the simulated guidance while simulMode is on, so reports refer to
                // whichever guidance is driving the screen.
                val guide = if (!NaviStateHolder.isSimulation) {
                    KNSDK.sharedGuidance()
                } else {
                    KNSDK.sharedSimulGuidance()
                }

                // Outside route guidance the click does nothing, and the delegate is not called.
                if (guide?.guideState == KNGuideState.KNGuideState_OnRouteGuide) {
                    var loc: KNLocation? = null
                    var code: KNSafetyCode? = null
                    val safety = this@KNComponentSignView.safety
                    val safzt = safetyZone
                    // A safety that has a location takes priority; the zone is used only when
                    // there is no such safety and both of the zone's ends are known.
                    if (safety?.location != null) {
                        code = safety.code
                        loc = safety.location
                    } else if (safzt?.toLocation != null && safzt.fromLocation != null) {
                        code = KNSafetyCode.KNSafetyCode_ChildrenProtectionZone

                        // Picks the zone end nearer to the current position; for example, if
                        // toLocation is 300 m away and fromLocation is 120 m away, the report
                        // points at fromLocation.
                        val toLocation = curLocation!!.distToLocation(safzt.toLocation)
                        val fromLocation = curLocation!!.distToLocation(safzt.fromLocation)

                        loc = if (toLocation < fromLocation) {
                            safzt.toLocation
                        } else {
                            safzt.fromLocation
                        }
                    }

                    // 마지막으로 리포트한 위치와 비교해 같은 위치의 중복 리포트를 막음
                    if (loc != null && code != null && (reportedPos?.x != loc.pos.x || reportedPos?.y != loc.pos.y)) {
                        try {
                            val jsonObj = JSONObject()

                            // Any exception while filling the object, including a failed not-null
                            // assertion on certification or trip, is caught below and leaves msg
                            // null.
                            jsonObj.put("cid", KNSDK.certification!!.cid)
                            jsonObj.put("dataType", code.value)
                            jsonObj.put("dist", curLocation!!.distToLocation(loc))
                            jsonObj.put("service", JSONObject.NULL)
                            // The local time is formatted as fourteen digits with no separators,
                            // so it parses as a Long and is sent as a number instead of a string.
                            val timestamp =
                                SimpleDateFormat(
                                    "yyyyMMddHHmmss",
                                    Locale.getDefault()
                                ).format(
                                    System.currentTimeMillis()
                                )

                            jsonObj.put("timestamp", timestamp.toLong())
                            jsonObj.put("transId", guide.trip!!.transId)
                            jsonObj.put("type", 1)
                            // The reported x and y are the current position truncated to Int, not
                            // the hazard's position; the hazard is identified by dataType and
                            // dist.
                            jsonObj.put("x", curLocation!!.pos.x.toInt())
                            jsonObj.put("y", curLocation!!.pos.y.toInt())

                            msg = jsonObj
                        } catch (e: java.lang.Exception) {

                        }

                        // Set even when building the JSON failed, so a second click on the same
                        // hazard does not build a report again.
                        reportedPos = DoublePoint(loc.pos.x, loc.pos.y)
                    }

                    // Called on every click during route guidance, with msg still null when there
                    // was nothing new or nothing valid to report.
                    delegate?.signViewSendReportIssue(msg)
                }
            }
        })
    }

    /**
     * Shows the bus-lane camera badge only when the safety is a bus-lane camera code and busLane
     * is non-null and usable; in every other case, including a null safety, the badge is hidden.
     */
    private fun setBusAuxiliary(busLane: KNBusLane?) {
        //구간 중 카메라 걸린 상태(구간카메라) 이거나, detail 은 있으나 busLane 은 없을 경우 버스전용 카메라 뷰 막기
        if (safety?.code == KNSafetyCode.KNSafetyCode_BuslaneViolationCamera || safety?.code == KNSafetyCode.KNSafetyCode_BuslaneAndSpeedViolationCamera) {
            if (busLane != null) {
                if (busLane.usable) {
                    binding.signAuxiliary.signBusAuxiliaryCamera.visibility = View.VISIBLE
                } else {
                    binding.signAuxiliary.signBusAuxiliaryCamera.visibility = View.GONE
                }
            } else {
                binding.signAuxiliary.signBusAuxiliaryCamera.visibility = View.GONE
            }
        } else {
            binding.signAuxiliary.signBusAuxiliaryCamera.visibility = View.GONE
        }

    }

    // 위반 중일 때 공유 타이머로 깜빡임 상태를 토글하고, 순서 flags 로 타이머 소유 여부를 관리
    private fun setOnViolation(onViolation: Boolean) {
        if (onViolation) {
            // Because && binds tighter than ||, blinking may start either when the speed number is
            // visible and the view is attached, or when this is the Second view with secondFlags
            // set and the view is attached.
            if (binding.signMainSpeed.visibility == View.VISIBLE && isAttachedToWindow || order == KNSignViewOrder.KNSignView_Second
                && secondFlags && isAttachedToWindow
            ) {
                // setComponentValue calls this on every update, so this check keeps repeated calls
                // from stacking up timers.
                if (timer == null) {
                    // A zero in orderFlags means that no sign view currently owns blinking; while
                    // any bit is set, no other view starts its own timer.
                    if (NaviStateHolder.orderFlags == 0) {
                        // The bit is claimed before the timer is created, so a sibling view that
                        // checks orderFlags at once already sees that blinking is taken.
                        updateOrderFlag(true)
                        // kotlin.concurrent.timer runs the block on the Timer's own thread, not on
                        // the UI thread, first at once and then every 500 ms.
                        timer = kotlin.concurrent.timer(period = 500L) {
                            if (isAttachedToWindow) {
                                // Flips the shared blink state; the not-null assertion requires
                                // blinkHolder to hold a value before the first tick.
                                NaviStateHolder.blinkHolder.set(!NaviStateHolder.blinkHolder.value!!)
                            } else {
                                // Once the view is detached, the UI thread releases the bit,
                                // cancels its own timer and turns blinking off, so a detached view
                                // never keeps the blink running.
                                Handler(Looper.getMainLooper()).post {
                                    if (!isAttachedToWindow) {
                                        updateOrderFlag(false)
                                        timer?.let {
                                            it.purge()
                                            it.cancel()
                                        }

                                        timer = null
                                        NaviStateHolder.blinkHolder.set(false)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // The view releases its own bit first, and the timer is stopped and the blink reset
            // only when no bit is left set, so a view that owns none does not stop another view's
            // blinking.
            updateOrderFlag(false)
            if (NaviStateHolder.orderFlags == 0) {
                timer?.let {
                    it.purge()
                    it.cancel()
                }

                timer = null
                NaviStateHolder.blinkHolder.set(false)
            }
        }
    }

    /**
     * Maps a safety code to a drawable name for the main sign image: listed codes share fixed
     * images, and every other code uses its value plus 1000.
     */
    private fun setSafetyRgBackground(code: KNSafetyCode) {
        val str = when (code) {
            KNSafetyCode.KNSafetyCode_FogArea, KNSafetyCode.KNSafetyCode_FogAreaLive -> {
                "img_sign_1000"
            }

            KNSafetyCode.KNSafetyCode_FrozenRoad, KNSafetyCode.KNSafetyCode_FrozenRoadLive -> {
                "img_sign_1005"
            }

            KNSafetyCode.KNSafetyCode_ChildrenAccidentPos -> {
                "img_sign_1022"
            }

            KNSafetyCode.KNSafetyCode_SpeedViolationSection, KNSafetyCode.KNSafetyCode_SpeedViolationSectionInCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutCamera,
            KNSafetyCode.KNSafetyCode_SpeedViolationSectionInOnlyCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutOnlyCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionHalf,
            KNSafetyCode.KNSafetyCode_SpeedViolationSectionInBackwardCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutBackwardCamera,
            KNSafetyCode.KNSafetyCode_SpeedViolationSectionInOnlyBackwardCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutOnlyBackwardCamera -> {
                "img_sign_1093"
            }

            KNSafetyCode.KNSafetyCode_LandChangeViolationSectionOutCamera -> {
                "img_sign_1098"
            }

            KNSafetyCode.KNSafetyCode_SpeedViolationBackwardCamera -> { //후방 카메라
                "img_sign_1082"
            }

            KNSafetyCode.KNSafetyCode_SignalAndSpeedViolationBackwardCamera -> { // 후방카메라
                "img_sign_1086"
            }

            else -> {
                "img_sign_${code.value + 1000}"
            }
        }

        // The bitmap is looked up by resource name at runtime, so a missing drawable name only
        // appears when the sign is shown.
        binding.signMainImg.setImageBitmap(
            ResourceHelper.loadDrawableBitmap(
                context,
                str
            )
        )
    }

    /**
     * 사인뷰의 대한 전반적인 정보를 갱신해주는 개념
     * */
    internal fun updateSign() {
        // Visibility is settled first, so a view hidden by view state or secondFlags also stops
        // blinking before any restyling.
        checkVisibility()

        val signototo = safety

        // While safety guidance is active, live fog and frozen-road signs skip restyling and only
        // refresh values, so the image and panels stay as they were last styled.
        if (signototo?.code == KNSafetyCode.KNSafetyCode_FogAreaLive || signototo?.code == KNSafetyCode.KNSafetyCode_FrozenRoadLive) {
            // Uses the main guidance here even in simulation mode, and asserts that it exists.
            if ((KNSDK.sharedGuidance()!!.guideState == KNGuideState.KNGuideState_OnSafetyGuide)) {
                setComponentValue()
                return
            }
        }

        val sign = safety

        // A camera shows its speed limit as the number and no height or weight limit; its
        // auxiliary panel shows the remaining distance.
        if (sign != null && sign.safetyType() == KNSafetyType.KNSafetyType_Camera) {
            setSafetyRgBackground(sign.code)
            setSpeedText(sign.code, (sign as KNSafety_Camera).speedLimit)
            setLimitUnitText(sign.code, 0)
            setAuxiliaryStyle(sign.code, KNSafetyType.KNSafetyType_Camera)
            setComponentValue()
            return
        }

        // A section is styled like a camera, but setAuxiliaryStyle also shows the section and
        // caution panels.
        if (sign != null && sign.safetyType() == KNSafetyType.KNSafetyType_Section) {
            setSafetyRgBackground(sign.code)
            setSpeedText(sign.code, (sign as KNSafety_Section).speedLimit)
            setLimitUnitText(sign.code, 0)
            setAuxiliaryStyle(sign.code, KNSafetyType.KNSafetyType_Section)
            setComponentValue()
            return
        }

        // The zone has no number or limit of its own, so 0 is passed, and the caution style hides
        // the camera and section panels.
        if (safetyZone != null) {
            setSafetyRgBackground(KNSafetyCode.KNSafetyCode_ChildrenProtectionZone)
            setSpeedText(KNSafetyCode.KNSafetyCode_ChildrenProtectionZone, 0)
            setLimitUnitText(KNSafetyCode.KNSafetyCode_ChildrenProtectionZone, 0)
            setAuxiliaryStyle(
                KNSafetyCode.KNSafetyCode_ChildrenProtectionZone,
                KNSafetyType.KNSafetyType_Caution
            )
        } else if (sign != null) {
            setSafetyRgBackground(sign.code)
            setSpeedText(sign.code, 0)
            setLimitUnitText(sign.code, (sign as KNSafety_Caution).limit)
            setAuxiliaryStyle(sign.code, KNSafetyType.KNSafetyType_Caution)
        }

        // When both safety and safetyZone are null, nothing is restyled, and this call only stops
        // blinking and hides the rear-camera and bus badges.
        setComponentValue()
    }

    /**
     * Shows the speed number only for codes in this speed-related list; every other code hides it,
     * and its old text is kept.
     */
    private fun setSpeedText(code: KNSafetyCode, speed: Int) {
        val visibility = when (code) {
            // 속도 관련
            KNSafetyCode.KNSafetyCode_SpeedViolationSection, KNSafetyCode.KNSafetyCode_SpeedViolationSectionInCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutCamera,
            KNSafetyCode.KNSafetyCode_SpeedViolationSectionInOnlyCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutOnlyCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionHalf,
            KNSafetyCode.KNSafetyCode_SpeedViolationSectionInBackwardCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutBackwardCamera,
            KNSafetyCode.KNSafetyCode_SpeedViolationSectionInOnlyBackwardCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutOnlyBackwardCamera, KNSafetyCode.KNSafetyCode_SpeedViolationBackwardCamera,
            KNSafetyCode.KNSafetyCode_SignalAndSpeedViolationBackwardCamera, KNSafetyCode.KNSafetyCode_MovableSpeedViolationCamera, KNSafetyCode.KNSafetyCode_SpeedViolationCamera,
            KNSafetyCode.KNSafetyCode_SignalAndSpeedViolationCamera, KNSafetyCode.KNSafetyCode_BuslaneAndSpeedViolationCamera, KNSafetyCode.KNSafetyCode_BoxedSpeedViolationCamera -> View.VISIBLE

            else -> View.GONE
        }

        if (visibility == View.VISIBLE) {
            binding.signMainSpeed.text = "$speed"

            // The boxed speed camera gets no top margin and every other speed code gets size_8, so
            // the number sits differently inside that camera's image.
            val layoutParams = binding.signMainSpeed.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = resources.getDimension(
                if (code == KNSafetyCode.KNSafetyCode_BoxedSpeedViolationCamera) {
                    R.dimen.size_0
                } else {
                    R.dimen.size_8
                }
            ).toInt()
            binding.signMainSpeed.layoutParams = layoutParams
        }
        // Visibility is applied after the text and margin, so the number never appears before its
        // text is updated.
        binding.signMainSpeed.visibility = visibility
    }

    /**
     * Only height-limit and weight-limit codes show the limit block; the helpers return a pair of
     * value text and unit text, which is split into two views.
     */
    private fun setLimitUnitText(code: KNSafetyCode, limit: Int) {
        val visibility = when (code) {
            // 높이, 중량 제한
            KNSafetyCode.KNSafetyCode_HeightLimitPos, KNSafetyCode.KNSafetyCode_WeightLimitPos -> View.VISIBLE
            else -> View.GONE
        }

        if (visibility == View.VISIBLE) {
            val str = when (code) {
                KNSafetyCode.KNSafetyCode_HeightLimitPos -> {
                    getMeterToStr(limit)
                }

                KNSafetyCode.KNSafetyCode_WeightLimitPos -> {
                    getTonToStr(limit)
                }

                else -> {
                    "" to ""
                }
            }

            //limit = str.first, unit = str.second
            binding.signMainLimit.text = str.first
            binding.signMainLimitUnit.text = str.second

            val layoutParams =
                binding.signMainLimitLayout.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = resources.getDimension(
                if (code == KNSafetyCode.KNSafetyCode_BoxedSpeedViolationCamera) {
                    R.dimen.size_0
                } else {
                    R.dimen.size_8
                }
            ).toInt()
            binding.signMainLimitLayout.layoutParams = layoutParams
        }
        binding.signMainLimitLayout.visibility = visibility
    }

    /**
     * The caution icon is resized on every call: live fog and frozen-road codes get a taller icon,
     * size_42, and all other codes get size_34.
     */
    private fun setAuxiliaryStyle(code: KNSafetyCode, type: KNSafetyType) {
        //dist, txt, camera 출력이 필요한 경우만 출력
        val layoutParams = binding.signAuxiliary.signAuxiliaryCaution.layoutParams
        val size = when (code) {
            KNSafetyCode.KNSafetyCode_FogAreaLive, KNSafetyCode.KNSafetyCode_FrozenRoadLive -> {
                R.dimen.size_42
            }

            else -> {
                R.dimen.size_34
            }
        }

        layoutParams.height = resources.getDimension(size).toInt()
        binding.signAuxiliary.signAuxiliaryCaution.layoutParams = layoutParams

        when (type) {
            // Caution types show an auxiliary icon only for fog and frozen-road codes, reusing the
            // same value plus 1000 image naming, and hide both the camera and section panels.
            KNSafetyType.KNSafetyType_Caution -> {
                when (code) {
                    KNSafetyCode.KNSafetyCode_FogArea, KNSafetyCode.KNSafetyCode_FogAreaLive, KNSafetyCode.KNSafetyCode_FrozenRoad, KNSafetyCode.KNSafetyCode_FrozenRoadLive -> {
                        binding.signAuxiliary.signAuxiliaryCaution.setImageBitmap(
                            ResourceHelper.loadDrawableBitmap(
                                context,
                                "img_sign_${code.value + 1000}"
                            )
                        )
                        binding.signAuxiliary.signAuxiliaryCaution.visibility = View.VISIBLE
                    }

                    else -> {
                        binding.signAuxiliary.signAuxiliaryCaution.visibility = View.GONE
                    }
                }

                binding.signAuxiliary.signAuxiliaryCamera.visibility = View.GONE
                binding.signAuxiliary.signAuxiliarySection.visibility = View.GONE
            }

            KNSafetyType.KNSafetyType_Camera -> {
                when (code) {
                    // Mobile and traffic-collection cameras get the default distance badge,
                    // parking and lane-and-speed cameras get none, and every other camera gets the
                    // red badge; because setComponentValue only fills the distance while the badge
                    // is visible, the hidden case also turns off blinking.
                    KNSafetyCode.KNSafetyCode_MovableSpeedViolationCamera, KNSafetyCode.KNSafetyCode_TrafficCollectionCamera -> {
                        binding.signAuxiliary.signAuxiliaryCamera.setBackgroundResource(R.drawable.shape_sign_auxiliary_default)
                        binding.signAuxiliary.signAuxiliaryCamera.visibility = View.VISIBLE
                    }

                    KNSafetyCode.KNSafetyCode_ParkingViolationCamera, KNSafetyCode.KNSafetyCode_LaneAndSpeedViolationCamera -> {
                        binding.signAuxiliary.signAuxiliaryCamera.visibility = View.GONE
                    }

                    else -> {
                        binding.signAuxiliary.signAuxiliaryCamera.setBackgroundResource(R.drawable.shape_sign_auxiliary_red)
                        binding.signAuxiliary.signAuxiliaryCamera.visibility = View.VISIBLE
                    }
                }

                binding.signAuxiliary.signAuxiliaryCaution.visibility = View.GONE
                binding.signAuxiliary.signAuxiliarySection.visibility = View.GONE
            }

            // Sections show all three panels, so the remaining distance, average speed and
            // remaining time are all filled in by setComponentValue.
            KNSafetyType.KNSafetyType_Section -> {
                binding.signAuxiliary.signAuxiliaryCamera.setBackgroundResource(R.drawable.shape_sign_auxiliary_red)
                binding.signAuxiliary.signAuxiliaryCamera.visibility = View.VISIBLE
                binding.signAuxiliary.signAuxiliaryCaution.visibility = View.VISIBLE
                binding.signAuxiliary.signAuxiliarySection.visibility = View.VISIBLE
            }

            else -> {
            }
        }
    }

    internal override fun setViewState() {
        checkVisibility()
    }

    /**
     * The sign is visible only in normal driving, highway or safety-normal view states, only while
     * a hazard is set and only while secondFlags is false; with no hazard, or in any other state,
     * blinking is also stopped.
     */
    internal override fun checkVisibility() {
        val viewState = NaviStateHolder.naviViewState
        var visibility = View.GONE

        when (viewState) {
            KNNaviViewState.DriveNormal, KNNaviViewState.DriveHighwayMode, KNNaviViewState.SafetyNormal -> {
                if (safety != null || safetyZone != null) {
                    visibility = if (secondFlags) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                } else {
                    setOnViolation(false)
                }
            }

            else -> {
                setOnViolation(false)
            }
        }

        setVisibility(visibility)

        // Only the view with index 0 writes its own visibility to the shared state, so other sign
        // views do not overwrite it.
        if (displayIndex == 0) {
            NaviStateHolder.visibleState.set(this.visibility == View.VISIBLE)
        }
    }

    internal override fun initialize() {
        checkVisibility()
        // The accessibility delegate is attached here rather than at construction, so
        // screen-reader support depends on initialize being called.
        ViewCompat.setAccessibilityDelegate(binding.root, SignAccessibilityDelegate(this))
    }

    internal override fun layoutSubViews() {
        checkVisibility()
    }

    /**
     * Re-applies sizes, margins and text sizes from dimension resources to every sign element, so
     * after a density change the layout follows the new dimension values.
     */
    internal override fun onDensityChanged() {
        binding.apply {
            signMainImg.setSizeDimens(R.dimen.size_86, R.dimen.size_86)
            signMainSpeed.setSizeDimens(R.dimen.size_63)
            signMainSpeed.setTextSizeRes(R.dimen.size_32)
            signMainLimitLayout.setSizeDimens(R.dimen.size_63)
            signMainLimit.setTextSizeRes(R.dimen.size_28)
            signMainLimitUnit.setTextSizeRes(R.dimen.size_20)

            signAuxiliary.root.applyMargins(top = R.dimen.minus_size_18)
            signAuxiliary.signAuxiliaryCaution.setSizeDimens(R.dimen.size_82)
            signAuxiliary.signAuxiliaryCamera.setSizeDimens(R.dimen.size_82, R.dimen.size_30)
            signAuxiliary.signAuxiliaryCameraRemainDist.setTextSizeRes(R.dimen.size_24)
            signAuxiliary.signAuxiliaryCameraRemainDistUnit.setTextSizeRes(R.dimen.size_22)

            signAuxiliary.signBusAuxiliaryCamera.setSizeDimens(R.dimen.size_85, R.dimen.size_44)
            signAuxiliary.signBusAuxiliaryCamera.applyMargins(start = R.dimen.minus_size_2)

            signAuxiliary.signBackCamera.setSizeDimens(R.dimen.size_82)
            signAuxiliary.signBackCamera.applyMargins(start = R.dimen.minus_size_1)

            signAuxiliary.signAuxiliarySection.setSizeDimens(R.dimen.size_82, R.dimen.size_88)
            signAuxiliary.signAuxiliarySectionTitle.applyMargins(top = R.dimen.size_5)
            signAuxiliary.signAuxiliarySectionTitle.setTextSizeRes(R.dimen.size_14)
            signAuxiliary.signAuxiliarySectionSpeed.applyMargins(top = R.dimen.size_2)
            signAuxiliary.signAuxiliarySectionSpeed.setTextSizeRes(R.dimen.size_32)
            signAuxiliary.signAuxiliarySectionRemainTimeLayout.applyMargins(bottom = R.dimen.size_5)
            signAuxiliary.signAuxiliarySectionRemainTimeTxt.setTextSizeRes(R.dimen.size_14)
        }
    }

    internal override fun setStatusBarHeight() {
    }

    internal override fun setDarkMode() {
    }

    /**
     * Fills in the live values that depend on the current position and decides whether this view
     * should blink; it assumes updateSign has already set the auxiliary panels' visibility, which
     * gates each branch.
     */
    internal override fun setComponentValue() {

        val curLoc = curLocation
        val safety = safety

        //sign 정보랑 현재위치 정보가 있을 경우
        if (safety != null && curLoc != null) {
            // Straight distance from the current location to the hazard.
            var totalDist = curLoc.distToLocation(safety.location)

            //가상 경로 위치일 경우 시작점으로부터의 거리를 사용
            if (safety.location.locationType == KNLocationType.KNLocationType_VirtualRoute) {
                // For example, a hazard on a virtual route 850 m from the start shows 850 m,
                // whatever the straight distance is.
                totalDist = safety.location.distFromS
            }

            //안전운전 모드일 경우
            if (NaviStateHolder.naviViewState == KNNaviViewState.SafetyNormal) {
                if (safety is KNSafety_SectionSegment) {
                    // In safety-normal view a section segment reports its own remaining distance,
                    // which replaces the distance from the current position.
                    totalDist = safety.remainDist
                }
            }

            // The distance is written only while the camera badge is visible; for cameras with a
            // hidden badge the else branch below stops blinking.
            if (safety.safetyType() == KNSafetyType.KNSafetyType_Camera && binding.signAuxiliary.signAuxiliaryCamera.visibility == View.VISIBLE) {
                // A camera that has been passed shows passing text with an empty unit instead of a
                // distance.
                if (safety.passed) {
                    binding.signAuxiliary.signAuxiliaryCameraRemainDist.text = "통과중"
                    binding.signAuxiliary.signAuxiliaryCameraRemainDistUnit.text = ""
                } else {
                    // The distance is rounded first and then split into number text and unit text.
                    val (dist, unit) = getRemainDist(roundOfDist(totalDist))
                    binding.signAuxiliary.signAuxiliaryCameraRemainDist.text = dist
                    binding.signAuxiliary.signAuxiliaryCameraRemainDistUnit.text = unit

                    val speedLimit = (safety as KNSafety_Camera).speedLimit
                    // In debug mode, number text that is not a whole integer is logged as 0.
                    if (KN_DEBUG_MODE())
                        LoggerHolder.logger.log(
                            speedLimit,
                            dist.toIntOrNull() ?: 0,
                            unit
                        )
                }

                // The First view always forwards the camera's violation state, while a Second view
                // does so only with secondFlags set; otherwise blinking is left as it was.
                if (order == KNSignViewOrder.KNSignView_First ||
                    order == KNSignViewOrder.KNSignView_Second && secondFlags
                ) setOnViolation((safety as KNSafety_Camera).onViolation)

            } else if (safety.safetyType() == KNSafetyType.KNSafetyType_Section && binding.signAuxiliary.signAuxiliarySection.visibility == View.VISIBLE) {
                // The smart cast lets the section fields be read below; setAuxiliaryStyle only
                // makes the section panel visible for section types.
                safety as KNSafety_Section

                binding.signAuxiliary.signAuxiliarySectionSpeed.text =
                    safety.sectionAvrSpeed.toString()

                // Zero or negative remaining time shows the time-exceeded text.
                if (safety.remainTimeToCutline <= 0) {
                    binding.signAuxiliary.signAuxiliarySectionRemainTimeTxt.text = "시간초과"
                } else {
                    // 분, 초
                    if (safety.remainTimeToCutline in 1..59) {
                        // For example, 42 seconds shows "00:42 남음".
                        val timeStr = String.format("00:%02d 남음", safety.remainTimeToCutline)
                        binding.signAuxiliary.signAuxiliarySectionRemainTimeTxt.text = timeStr
                    } else {
                        // For example, 125 seconds gives 2 min 5 s and "02:05 남음"; 4000 seconds
                        // gives 66 min 40 s, but minutes are capped at 59, so it shows "59:40 남음".
                        val timeMin = safety.remainTimeToCutline / 60
                        val timeSec = safety.remainTimeToCutline % 60

                        val timeRemainMin =
                            String.format("%02d:%02d 남음", if (timeMin > 59) 59 else timeMin, timeSec)
                        binding.signAuxiliary.signAuxiliarySectionRemainTimeTxt.text = timeRemainMin
                    }
                }

                binding.signAuxiliary.signAuxiliarySectionRemainTimeTxt.visibility = View.VISIBLE

                // A section also shows its distance in the camera badge, which setAuxiliaryStyle
                // makes visible for sections.
                val (dist, unit) = getRemainDist(roundOfDist(totalDist))
                binding.signAuxiliary.signAuxiliaryCameraRemainDist.text = dist
                binding.signAuxiliary.signAuxiliaryCameraRemainDistUnit.text = unit

                // Only the First view forwards a section's violation state; a Second view leaves
                // blinking unchanged here.
                if (order == KNSignViewOrder.KNSignView_First) {
                    setOnViolation(safety.onViolation)
                }
            } else {
                // Covers a caution hazard or a camera or section whose panel is hidden, so none of
                // them blink.
                setOnViolation(false)
            }
        } else if (safety == null) {
            // When a safety exists but curLocation is null, nothing above runs and the blinking
            // state is kept.
            setOnViolation(false)
        }

        // 후방 카메라 표시
        if (safety != null) {
            // Rear-camera codes always show the rear badge; any other code shows it only while
            // backwardCamera is true.
            when (safety.code) {
                KNSafetyCode.KNSafetyCode_SpeedViolationBackwardCamera, KNSafetyCode.KNSafetyCode_SignalAndSpeedViolationBackwardCamera,
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionInBackwardCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutBackwardCamera,
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionInOnlyBackwardCamera, KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutOnlyBackwardCamera -> {
                    binding.signAuxiliary.signBackCamera.visibility = View.VISIBLE
                }

                else -> {
                    if (backwardCamera) {
                        binding.signAuxiliary.signBackCamera.visibility = View.VISIBLE
                    } else {
                        binding.signAuxiliary.signBackCamera.visibility = View.GONE
                    }
                }
            }
        } else {
            binding.signAuxiliary.signBackCamera.visibility = View.GONE
        }

        // The bus badge is updated last, on every call, including when safety is null.
        setBusAuxiliary(busLane)
    }

    /**
     * updateOrderFlag always uses the current order's bit, so the bit released later is the bit of
     * the order in effect at release time.
     */
    fun setOrder(aIdx: KNSignViewOrder) {
        order = aIdx
    }

    /**
     * Sets or clears this view's bit in the shared orderFlags; for a bit value of 2 and flags of
     * 3, hasTimer is true, and disabling gives 3 xor 2, which is 1. Enabling an already set bit
     * does nothing, and xor runs only when the bit is set, so it never sets a bit.
     */
    private fun updateOrderFlag(enable: Boolean) {
        val flags = NaviStateHolder.orderFlags
        val hasTimer = (order.value and flags) == order.value

        if (enable) {
            if (!hasTimer) NaviStateHolder.orderFlags = flags or order.value
        } else {
            if (hasTimer) NaviStateHolder.orderFlags = flags xor order.value
        }
    }

    /**
     * Releases the bit and stops this view's timer, so a view that was removed no longer blocks
     * siblings from starting blinking.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateOrderFlag(false)
        timer?.let {
            it.purge()
            it.cancel()
        }

        timer = null
    }

    companion object {
        @JvmStatic
        fun KNComponentSignView.getSafetyName(code: KNSafetyCode): String {
            return when (code) {
                KNSafetyCode.KNSafetyCode_FogArea -> "안개지역"
                KNSafetyCode.KNSafetyCode_FogAreaLive -> "안개 주의구간(Live)"
                KNSafetyCode.KNSafetyCode_ChildrenAccidentPos -> "어린이보호구역 내 어린이사고 다발"
                KNSafetyCode.KNSafetyCode_FrozenRoad -> "상습결빙구간"
                KNSafetyCode.KNSafetyCode_FrozenRoadLive -> "결빙 주의구간(Live)"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionInCamera -> "구간단속시점 카메라"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutCamera -> "구간단속종점 카메라"
                KNSafetyCode.KNSafetyCode_SpeedViolationSection -> "구간단속 구간"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionInOnlyCamera -> "구간단속시점 카메라(종점 확인 불가)"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutOnlyCamera -> "구간단속종점 카메라(시점 확인 불가)"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionHalf -> "구간단속 구간 (시점 통과정보 존재)"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionInBackwardCamera -> "구간단속시점 카메라 (후면)"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutBackwardCamera -> "구간단속종점 카메라 (후면)"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionInOnlyBackwardCamera -> "구간단속시점 카메라(종점 확인 불가) (후면)"
                KNSafetyCode.KNSafetyCode_SpeedViolationSectionOutOnlyBackwardCamera -> "구간단속종점 카메라(시점 확인 불가) (후면)"
                KNSafetyCode.KNSafetyCode_LandChangeViolationSectionOutCamera -> "차로변경 구간단속종점 카메라"
                KNSafetyCode.KNSafetyCode_SpeedViolationBackwardCamera -> "과속단속카메라(후면)"
                KNSafetyCode.KNSafetyCode_SignalAndSpeedViolationBackwardCamera -> "신호/과속단속카메라(후면)"
                KNSafetyCode.KNSafetyCode_MovableSpeedViolationCamera -> "이동식 과속단속 카메라"
                KNSafetyCode.KNSafetyCode_SpeedViolationCamera -> "고정식 과속단속 카메라"
                KNSafetyCode.KNSafetyCode_SignalAndSpeedViolationCamera -> "신호 및 과속단속 카메라"
                KNSafetyCode.KNSafetyCode_BuslaneAndSpeedViolationCamera -> "버스전용차로 및 신호위반 단속 카메라"
                KNSafetyCode.KNSafetyCode_BoxedSpeedViolationCamera -> "박스형 과속단속 카메라"
                KNSafetyCode.KNSafetyCode_HeightLimitPos -> "높이제한"
                KNSafetyCode.KNSafetyCode_WeightLimitPos -> "중량제한"

                KNSafetyCode.KNSafetyCode_ParkingViolationCamera -> "주정차 위반단속 카메라"
                KNSafetyCode.KNSafetyCode_LaneAndSpeedViolationCamera -> "차로 및 과속단속 카메라"
                KNSafetyCode.KNSafetyCode_TrafficCollectionCamera -> "정보수집 카메라"
                KNSafetyCode.KNSafetyCode_TrafficAccidentPos -> "교통사고 다발"
                KNSafetyCode.KNSafetyCode_SharpTurnSection -> "급회전"
                KNSafetyCode.KNSafetyCode_FallingRocksArea -> "낙석위험(데이터 없음)"
                KNSafetyCode.KNSafetyCode_FallingCaution -> "추락위험(데이터 없음)"
                KNSafetyCode.KNSafetyCode_SlippingRoad -> "미끄럼주의(데이터 없음)"
                KNSafetyCode.KNSafetyCode_Hump -> "과속방지턱"
                KNSafetyCode.KNSafetyCode_RailroadCrossing -> "철도건널목"
                KNSafetyCode.KNSafetyCode_ChildrenProtectionZone -> "어린이보호구역"
                KNSafetyCode.KNSafetyCode_RoadNarrows -> "좁아지는 도로(데이터 없음)"
                KNSafetyCode.KNSafetyCode_SteepDownhillSection -> "급경사(내리막) 지역"
                KNSafetyCode.KNSafetyCode_AnimalsAppearingCaution -> "야생동물보호지역"
                KNSafetyCode.KNSafetyCode_RestArea -> "졸음쉼터"
                KNSafetyCode.KNSafetyCode_DrowsyDrivingAccidentPos -> "졸음운전사고 다발(데이터 없음)"
                KNSafetyCode.KNSafetyCode_UphillSection -> "오르막차로 구간(데이터 없음)"
                KNSafetyCode.KNSafetyCode_CautionSignals -> "주의신호등(데이터 없음)"
                KNSafetyCode.KNSafetyCode_OneTollingGate -> "무정차 톨게이트"
                KNSafetyCode.KNSafetyCode_CarAccidentPos -> "차대차사고 다발"
                KNSafetyCode.KNSafetyCode_PedestrianAccidentPos -> "보행자사고 다발"
                KNSafetyCode.KNSafetyCode_IntentTrafficAccident -> "고의성 교통사고 다발지점"
                KNSafetyCode.KNSafetyCode_UnderPassFlood -> "지하차도 침수주의 구간"
                KNSafetyCode.KNSafetyCode_ViolationCamera -> "기타단속(데이터 없음)"
                KNSafetyCode.KNSafetyCode_BuslaneViolationCamera -> "버스전용차로 위반단속 카메라"
                KNSafetyCode.KNSafetyCode_OverloadViolationCamera -> "과적단속 카메라"
                KNSafetyCode.KNSafetyCode_CargoViolationCamera -> "적재불량단속 카메라"
                KNSafetyCode.KNSafetyCode_SignalViolationCamera -> "신호 위반단속 카메라"
                KNSafetyCode.KNSafetyCode_ShoulderLaneViolationCamera -> "갓길단속 카메라"
                KNSafetyCode.KNSafetyCode_CutInViolationCamera -> "끼어들기 위반단속 카메라"
                KNSafetyCode.KNSafetyCode_DrivingLaneViolationCamera -> "지정차로단속 카메라"
                KNSafetyCode.KNSafetyCode_LandChangeViolationSectionInCamera -> "차로변경 구간단속시점 카메라"
                KNSafetyCode.KNSafetyCode_SeatBeltViolationCamera -> "안전띠 미착용단속 카메라"
                KNSafetyCode.KNSafetyCode_OldDieselCamera -> "노후경유차 운행제한 단속"
            }
        }

        @JvmStatic
        fun KNComponentSignView.getBinding(): SignViewBinding {
            return binding
        }
    }
}
