/*
 * TalkBack texts of the navigation components' buttons and panels. LabelAccessibilityDelegate gives
 * a host a fixed spoken label and, for buttons, the role "버튼"; spokenText reads the texts a view shows.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children

/**
 * Each subclass below fixes one label. isButton defaults to true, so the role "버튼" and the
 * clickable flag are set for every subclass except the two route labels, which pass false and are
 * read as the bare label.
 */
open class LabelAccessibilityDelegate(private val label: String, private val isButton: Boolean = true) :
    AccessibilityDelegateCompat() {
    /**
     * super runs first so the default node values are filled in. The role, the clickable flag and
     * the description then override them, and the label replaces any description the host's layout
     * gave.
     */
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        if (isButton) {
            info.roleDescription = "버튼"
            info.isClickable = true
        }
        info.contentDescription = label
    }

    /**
     * Sets the label on the host view itself, not only on the event, so the view keeps it as its
     * content description after the first event.
     */
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)
        host.contentDescription = label
    }
}

/**
 * These subclasses only pick a label; all behaviour comes from LabelAccessibilityDelegate, so a
 * new label needs only a new one-line subclass.
 */
class AddViaButtonAccessibilityDelegate : LabelAccessibilityDelegate("경유지 추가")
class CloseButtonAccessibilityDelegate : LabelAccessibilityDelegate("닫기")
class FinishButtonAccessibilityDelegate : LabelAccessibilityDelegate("안내 종료")
class KNFinishAccessibilityDelegate : LabelAccessibilityDelegate("안전운전 종료")
class FoldButtonAccessibilityDelegate : LabelAccessibilityDelegate("구간 정보 접기")
class GuideEndAccessibilityDelegate : LabelAccessibilityDelegate("경로 안내 종료")
class HighwayAccessibilityDelegate : LabelAccessibilityDelegate("고속도로 모드")
/**
 * false means no button role and no clickable flag; TalkBack reads just "현재 경로", and the same
 * holds for the next line.
 */
class PrimaryRouteLabelAccessibilityDelegate : LabelAccessibilityDelegate("현재 경로", false)
class SecondaryRouteLabelAccessibilityDelegate : LabelAccessibilityDelegate("대안 경로", false)
class RecyclerAccessibilityDelegate : LabelAccessibilityDelegate("경로 변경")
class RouteChooseAccessibilityDelegate : LabelAccessibilityDelegate("경로 선택")
class TrafficAccessibilityDelegate : LabelAccessibilityDelegate("교통 정보")
class ViewAccessibilityDelegate : LabelAccessibilityDelegate("현재 위치")
class YugoAccessibilityDelegate : LabelAccessibilityDelegate("돌발 정보")
class ZoomInAccessibilityDelegate : LabelAccessibilityDelegate("지도 확대")
class ZoomOutAccessibilityDelegate : LabelAccessibilityDelegate("지도 축소")

/** The texts a view shows, in order, joined by spaces. */
fun View.spokenText(): String = when (this) {
    is TextView -> if (visibility == View.VISIBLE) text.toString() else ""
    is ViewGroup -> if (visibility != View.VISIBLE) "" else children.map { it.spokenText() }.filter { it.isNotEmpty() }.joinToString(" ")
    else -> ""
}
