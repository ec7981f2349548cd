package com.brisavik.knsdk.ui.view

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.view.View
import androidx.core.view.drawToBitmap
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentInfoType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The navigation view lays its components out and moves them between view states. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class KNNaviViewTest {
    @Test
    fun laysOutComponentsAndFollowsTheViewState() {
        NaviStateHolder.naviViewState = KNNaviViewState.DriveNormal
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val navi = KNNaviView(activity)
        activity.setContentView(navi)
        assertEquals(View.GONE, navi.zoomView.visibility)

        navi.setViewState(KNNaviViewState.DriveTouch)
        navi.speedView.gpsMatched = KNGPSData().apply { valid = true; speed = 64 }
        navi.showComponentInfo(KNComponentInfoType.Saved)
        navi.showPoiPopup(KNPoiAroundData("p1", "Yeoksam Oil", 1, 2, 800), KNNaviView.PoiKind.Gas)
        assertEquals(View.VISIBLE, navi.zoomView.visibility)
        assertEquals(View.VISIBLE, navi.gasStationPopup.visibility)
        assertEquals(View.VISIBLE, navi.infoView.visibility)
        assertTrue(navi.talkbackOrderList.size >= 15)

        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        activity.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY)); layout(0, 0, 1233, 2673) }
        File(File("target/screens").apply { mkdirs() }, "knsdk-navi-view.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        assertTrue(navi.zoomView.left > navi.width / 2)
    }
}
