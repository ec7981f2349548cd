/*
 * Builds three map markers from a plain application context: a speed camera route pin, a via pin
 * and a gasoline around-POI marker. It checks their icons, the camera offset, the via priority and
 * the relative widths. The three icons are then laid side by side on one bitmap and saved as a
 * PNG.
 */
package com.brisavik.knsdk.ui.manager

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.api.objects.KNPoiAroundDataOilPrice
import com.brisavik.knsdk.common.util.IntPoint
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The marker factory draws route, via and around-POI markers from its drawables and layouts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class KNMapObjectFactoryTest {
    @Test
    fun buildsMarkerIconsFromLayoutsAndDrawables() {
        val context = RuntimeEnvironment.getApplication()
        val camera = KNMapObjectFactory.createRoutePinMarker(context, KNMapObjectFactory.KNRouteObjType.ROUTE_SPEEDCAM, IntPoint(314000, 545000))
        val via = KNMapObjectFactory.createViaPinMarker(context, "1", IntPoint(314100, 545100))
        // One POI goes in, so single() also checks that exactly one marker comes out.
        val oil = KNMapObjectFactory.createAroundOilMarker(context, listOf(KNPoiAroundData("p1", "Yeoksam Oil", 314200, 545200, 800,
            fullCCodeList = listOf(KNCategoryPoiCode.KNCategoryPoiCode_OilSt.value), oilPrice = KNPoiAroundDataOilPrice("SK", priceG = 1689))), KNCarFuel.KNCarFuel_Gasoline).single()

        val icons = listOf(camera, via, oil).map { assertNotNull(it.icon); it.icon!! }
        // The camera pin is offset down by half its icon height; a 100 px tall icon would give
        // IntPoint(0, 50).
        assertEquals(IntPoint(0, icons[0].height / 2), camera.pixelOffset)
        assertEquals(KNMapObjectFactory.KNRouteObjType.ROUTE_VIA.priority, via.priority)
        // The oil marker, which carries a price, must come out wider than the numbered via pin.
        assertTrue(icons[2].width > icons[1].width)

        // The sheet's width is the sum of the icon widths and its height is the tallest icon's;
        // each icon is drawn at the running x, so none overlap.
        val sheet = Bitmap.createBitmap(icons.sumOf { it.width }, icons.maxOf { it.height }, Bitmap.Config.ARGB_8888)
        Canvas(sheet).apply { var x = 0f; icons.forEach { drawBitmap(it, x, 0f, null); x += it.width } }
        File(File("target/screens").apply { mkdirs() }, "knsdk-markers.png").outputStream().use { sheet.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
