/*
 * Builds the bottom menu in a Robolectric activity, adds one toggle-style custom item and moves
 * the guidance volume slider. It then checks that the delegate hears the item click and the
 * volume, in that order.
 */
package com.brisavik.knsdk.ui.component

import android.app.Activity
import android.app.Application
import com.brisavik.knsdk.R
import com.brisavik.knsdk.popupinfo.BottomMenuCustomItemView
import com.brisavik.knsdk.ui.data.KNCustomBottomMenuItem
import com.brisavik.knsdk.ui.data.KNCustomMenuStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The bottom menu's custom items and its guidance volume slider report to the delegate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KNComponentBottomMenuViewTest {
    @Test
    fun customItemAndGuideVolumeReachDelegate() {
        // Robolectric's MediaPlayer shadow needs media info for any data source; this gives every
        // source a 100 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The theme is set before the menu view is built, so its inflation resolves attributes
        // against it.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val heard = mutableListOf<String>()
        val menu = KNComponentBottomMenuView(activity)
        activity.setContentView(menu)
        // Only the volume and custom-button callbacks record anything, and the list keeps the
        // order of the calls.
        menu.delegate = object : KNComponentBottomMenuViewDelegate {
            override fun bottomMenuViewAnotherRoute() {}
            override fun bottomMenuViewCancelRoute() {}
            override fun bottomMenuViewChangeDarkMode(isDarkMode: Boolean) {}
            override fun bottomMenuViewChangeVolume(volume: Float) { heard.add("volume $volume") }
            override fun bottomMenuViewCustomButtonClick(index: Int, toggleState: Boolean?) { heard.add("custom $index $toggleState") }
            override fun bottomMenuViewFullRoute() {}
            override fun bottomMenuViewGuideEnded() {}
            override fun bottomMenuViewRemoveVia() {}
        }
        menu.initialize()
        menu.setCustomMenu(listOf(KNCustomBottomMenuItem(activity, 2, R.drawable.ic_drive_menu_1, R.drawable.ic_drive_menu_1_n, "Music",
            KNCustomMenuStyle.MENU_BUTTON_TOGGLE)))
        // The item is found among the menu's child views by its label, not by its position.
        val item = (0 until menu.binding.bottomMenuItems.childCount).map { menu.binding.bottomMenuItems.getChildAt(it) }
            .filterIsInstance<BottomMenuCustomItemView>().single { it.text.text == "Music" }
        item.performClick()
        val slider = menu.binding.bottomMenuGuideVolumVolumeSeekBar
        // Progress 7 is expected to arrive as volume 0.7, so the slider's progress is scaled by a
        // tenth.
        slider.progress = 7
        // Setting progress in code fires no touch callbacks, so the stop-tracking callback is
        // invoked through the shadow.
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)

        assertEquals(listOf("custom 2 true", "volume 0.7"), heard)
    }
}
