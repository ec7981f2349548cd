/*
 * Rebuilds the host view's spoken description each time an accessibility event is populated, from
 * the bottom view's current trip and its distance texts. When bottomView.arrival is set it reads
 * an arrival clock time; otherwise it reads the remaining duration.
 */
package com.brisavik.knsdk.popupinfo

import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.brisavik.knsdk.ui.component.KNComponentBottomView
import java.util.Calendar
import java.util.Locale

class RemainTimeAccessibilityDelegate(private val bottomView: KNComponentBottomView) : View.AccessibilityDelegate() {
    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(host, event)

        host.contentDescription = if (bottomView.arrival) {
            val eta = bottomView.binding.bottomDriveRemainTimeAmpm.text

            val remainTime = bottomView.curTrip!!.remainTime()
            // remainTime is treated as seconds; for example, 14:50 now plus 1800 gives 15:20.
            val fmt = Calendar.getInstance(Locale.getDefault()).apply {
                timeInMillis += remainTime * 1000
            }

            // Calendar.HOUR runs 0 to 11, so 0 is read as 12; the AM/PM part comes from amPmText.
            val timeStr = String.format(Locale.getDefault(), "%02d시 %02d분",
                fmt[Calendar.HOUR].let { if (it == 0) 12 else it }, fmt[Calendar.MINUTE])
            String.format("%s %s 도착예정, %s %s 남음",
                eta,
                timeStr,
                bottomView.binding.bottomDriveRemainDistValue.text,
                bottomView.binding.bottomDriveRemainDistUnit.text)
        } else {
            val remainTime = bottomView.curTrip!!.remainTime()
            // For example, 3725 seconds gives hours 1 and minutes 2, read as "1시간 02분"; under an
            // hour only the minutes are read.
            val hours = remainTime / 60 / 60
            val minutes = (remainTime / 60) % 60

            val timeStr = if (hours > 0) {
                val hoursStr = String.format(Locale.getDefault(), "%d시간 %02d분",
                    hours, minutes)
                hoursStr
            } else {
                String.format(Locale.getDefault(), "%02d분", minutes)
            }

            String.format("%s 소요, %s %s 남음",
                timeStr,
                bottomView.binding.bottomDriveRemainDistValue.text,
                bottomView.binding.bottomDriveRemainDistUnit.text)
        }
    }

}
