/*
 * Completion handler for an issue report. The returned data is ignored; a failure shows the
 * ReportIssueFailed info and a success shows the ReportIssue info. Either way it then reads the
 * whole raw sound resource into memory and plays it at the view's sound volume.
 */
package com.brisavik.knsdk.naviview

import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.soundplayer.KNSoundPlayer
import com.brisavik.knsdk.ui.component.KNComponentInfoType
import com.brisavik.knsdk.ui.view.KNNaviView

internal class ReportIssueCallback(private val naviView: KNNaviView) : Function2<ByteArray?, KNError?, Unit> {

    override fun invoke(data: ByteArray?, error: KNError?) {
        if(error != null) {
            naviView.showComponentInfo(KNComponentInfoType.ReportIssueFailed)
        } else {
            naviView.showComponentInfo(KNComponentInfoType.ReportIssue)
        }
        KNSoundPlayer.play(
            arrayOf(naviView.context.resources.openRawResource(R.raw.snd_2).use { it.readBytes() }).toMutableList(),
            naviView.sndVolume,
            false,
            null,
            null
        )
    }
}
