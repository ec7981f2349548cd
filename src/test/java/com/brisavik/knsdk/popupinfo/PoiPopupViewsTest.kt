/*
 * Drives the SDK's POI popup views inside a Robolectric activity with native graphics. Each test
 * adds a popup to a vertical column, feeds it data, reads the texts it shows and presses its
 * buttons. A shared delegate writes every add-via, go-to-goal and remove-via call into added and
 * every visibility change into shown, and the tests assert on those lists. setUp fixes the
 * navigation state and fuel before the activity and column exist. After each test, the screen is
 * measured at the configured device size and saved as a PNG.
 */
package com.brisavik.knsdk.popupinfo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.drawToBitmap
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.api.objects.KNPoiAroundDataOilPrice
import com.brisavik.knsdk.api.objects.KNPoiChargerConnector
import com.brisavik.knsdk.api.objects.KNPoiParkingCharge
import com.brisavik.knsdk.api.objects.KNPoiParkingLot
import com.brisavik.knsdk.api.objects.KNPoiPlaceType
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knguidance.citsguide.objects.KNCits_Accident
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNRoadEvent
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNComponentPopupInfoSubViewDelegate
import com.brisavik.knsdk.ui.component.KNComponentView
import com.brisavik.knsdk.ui.view.KNNaviViewState
import android.net.Uri
import java.io.File
import java.util.Date
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each POI popup shows the place it is given, and its buttons reach the delegate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class PoiPopupViewsTest {
    private lateinit var activity: Activity
    private lateinit var column: LinearLayout
    /**
     * Holds one pair per delegate action: poi id and type for add-via, name and 0 for go-to-goal,
     * name and -1 for remove-via. JUnit builds a new instance per test, so the list starts empty
     * each time.
     */
    private val added = mutableListOf<Pair<String, Int>>()
    /**
     * Visibility changes in order: true when a popup is shown, false when it is hidden.
     */
    private val shown = mutableListOf<Boolean>()
    private val delegate = object : KNComponentPopupInfoSubViewDelegate {
        override fun popupInfoSubViewDidChangedVisibility(view: View, visible: Boolean) { shown.add(visible) }
        override fun popupInfoSubViewWillAddVia(poi: KNPoiAroundData, type: Int) { added.add(poi.poiId to type) }
        override fun popupInfoSubViewWillGoToGoal(poi: KNPOI) { added.add(poi.name to 0) }
        override fun popupInfoSubViewWillRemoveVia(via: KNPOI) { added.add(via.name to -1) }
    }
    /**
     * One sample place serves every popup. It has an oil price, two charger connectors (one
     * unused, one used) and a parking lot with one charge and a link that the parking test expects
     * to open.
     */
    private val station = KNPoiAroundData("p1", "Gangnam Oil", 100, 200, 1250, "Seoul 1", "Teheran-ro 1", "02-123",
        listOf(1), KNPoiAroundDataOilPrice("SKE", priceG = 1650, self = true),
        KNPoiPlaceType(listOf(KNPoiChargerConnector("DC combo", "unused"), KNPoiChargerConnector("AC", "used"))),
        KNPoiParkingLot(listOf(KNPoiParkingCharge("10 min", 500)), "http://127.0.0.1/park", "app"))

    @Before
    fun setUp() {
        // The gas station test expects the word Gasoline, which is the fuel set here.
        NaviStateHolder.naviViewState = KNNaviViewState.DriveNormal
        NaviStateHolder.carFuel.value = KNCarFuel.KNCarFuel_Gasoline
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The AppCompat light theme is applied to the activity before any popup is created from
        // it.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(column)
    }

    /**
     * Names the shot after the class of the column's first child, or none when the column is
     * empty.
     */
    @After
    fun saveScreen() = shot(column.getChildAt(0)?.javaClass?.simpleName ?: "none")

    private fun shot(name: String) {
        // 1233 × 2673 px is the configured 411 × 891 dp at xxhdpi, three pixels per dp.
        activity.window.decorView.run { measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY)); layout(0, 0, 1233, 2673) }
        // Shots go to target/screens/knsdk-popup-<name>.png, and a later shot with the same name
        // replaces the file.
        File(File("target/screens").apply { mkdirs() }, "knsdk-popup-$name.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /**
     * Collects the text of every TextView under a view, depth first. Buttons count because they
     * are TextViews, and other leaf views add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()

    /** Shows the station in the popup, then presses its action button: the delegate gets it as a via (6) or goal, and the popup hides. */
    private fun showAndAddVia(popup: KNComponentView, setData: () -> Unit, addVia: Int, expected: Pair<String, Int> = "p1" to 6): List<String> {
        column.addView(popup)
        popup.initialize()
        setData()
        val shownTexts = texts(popup)
        println("${popup.javaClass.simpleName}: $shownTexts")
        assertEquals(View.VISIBLE, popup.visibility)
        assertTrue(shownTexts.toString(), "Gangnam Oil" in shownTexts)
        // The action button must reach the delegate once and hide the popup, which the shown list
        // sees as true then false.
        popup.findViewById<View>(addVia).performClick()
        assertEquals(listOf(expected), added)
        assertEquals(View.GONE, popup.visibility)
        assertEquals(listOf(true, false), shown.takeLast(2))
        // Setting the data again shows the popup once more, so the screenshot taken after the test
        // captures it filled in. The returned texts are the ones read before the click.
        setData()
        return shownTexts
    }

    @Test
    fun gasStationShowsPriceAndAddsVia() {
        val view = GasStationPopupView(activity).also { it.delegate = delegate }
        val t = showAndAddVia(view, { view.poiAroundData = station }, R.id.popup_info_gas_station_btn_add_via)
        // A distance of 1250 m shows as 1.2 km, and a price of 1650 starts with 1,650.
        assertTrue(t.toString(), t.contains("1.2 km") && t.contains("Gasoline") && t.any { it.startsWith("1,650") })
    }

    @Test
    fun poiAroundShowsAddressAndAddsVia() {
        val view = PoiAroundPopupView(activity).also { it.delegate = delegate }
        // The address and phone come from the same station record.
        val t = showAndAddVia(view, { view.poiAroundData = station }, R.id.popup_info_food_btn_add_via)
        assertTrue(t.toString(), t.contains("Teheran-ro 1") && t.contains("02-123"))
    }

    @Test
    fun electricShowsConnectorsAndAddsVia() {
        val view = PoiElectricPopupView(activity).also { it.delegate = delegate }
        val t = showAndAddVia(view, { view.poiAroundData = station }, R.id.popup_info_electric_btn_add_via)
        assertTrue(t.toString(), t.contains("DC combo") && t.contains("AC"))
    }

    /** A place with fewer connectors than the one before hides the rows it lacks. */
    @Test
    fun electricHidesRowsOfThePreviousPlace() {
        val view = PoiElectricPopupView(activity).also { it.delegate = delegate; column.addView(it); it.initialize() }
        view.poiAroundData = station
        // The second place has a single connector, so row 1 is reused for it. Row 2, which the
        // station had filled, must be hidden.
        view.poiAroundData = KNPoiAroundData("p2", "Seocho EV", 100, 200, 800, placeType = KNPoiPlaceType(listOf(KNPoiChargerConnector("AC", "used"))))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.popup_info_electric_charge_1).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.popup_info_electric_charge_2).visibility)
    }

    @Test
    fun convenienceShowsPlaceAndAddsVia() {
        val view = PopupInfoConvenienceView(activity).also { it.delegate = delegate }
        // Only the shared flow is checked: the popup is visible, shows the name, adds the place as
        // a via with type 6 and hides.
        showAndAddVia(view, { view.poiAroundData = station }, R.id.popup_info_convenience_btn_add_via)
    }

    @Test
    fun parkingShowsChargesAndOpensReservation() {
        val view = PopupInfoParkingView(activity).also { it.delegate = delegate; it.enableKakaoNaviGuide = true }
        // With the guide flag set above, this view's action button is expected to pass the place
        // on as the goal, recorded as the name with 0.
        val t = showAndAddVia(view, { view.poiAroundData = station }, R.id.popup_info_parking_btn_add_via, "Gangnam Oil" to 0)
        assertTrue(t.toString(), t.any { it.startsWith("10 min") })
        view.findViewById<View>(R.id.popup_info_parking_move_app).performClick()
        // The move button is expected to start an ACTION_VIEW intent for the parking lot's link.
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened?.action)
        assertEquals("http://127.0.0.1/park", opened?.dataString)
        // The data is set again before the reserve button is pressed, and no outcome of that click
        // is asserted.
        view.poiAroundData = station
        view.findViewById<View>(R.id.popup_info_parking_btn_reserve).performClick()
    }

    /** The accident and road event popups show their event; the close button hides them and tells the delegate. */
    @Test
    fun accidentAndRoadEventShowTheirEventAndClose() {
        val voice = "android.resource://${activity.packageName}/${R.raw.snd_0}"
        // ShadowMediaPlayer needs media info for a source before a player can use it. The accident
        // data carries this raw sound uri, so it is registered with a 500 ms length and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(voice)), ShadowMediaPlayer.MediaInfo(500, 0))
        val accident = PopupInfoAccidentView(activity).also { it.delegate = delegate; column.addView(it); it.initialize() }
        accident.eData = KNCits_Accident(KNLocation(DoublePoint(0.0, 0.0), 1), "Crash", "2 cars", "Gyeongbu Expwy", "10:00", "12:00", voice, voice)
        val yugo = PopupInfoYugoView(activity).also { it.delegate = delegate; column.addView(it); it.initialize() }
        yugo.roadEvent = KNRoadEvent(3, "Road works", "Lane 2 closed", Date(0), Date(3_600_000))
        val t = texts(column)
        println("accident and yugo: $t")
        // The accident title appears in brackets before its detail, and its start and end times
        // appear on two lines joined by ~.
        assertTrue(t.toString(), t.containsAll(listOf("[Crash] 2 cars", "Gyeongbu Expwy", "10:00\n~ 12:00", "Road works", "Lane 2 closed")))
        assertEquals(View.VISIBLE, accident.visibility)
        shot("PopupInfoAccidentView-PopupInfoYugoView")
        accident.findViewById<View>(R.id.popup_info_accident_btn).performClick()
        yugo.findViewById<View>(R.id.yugo_info_btn_close).performClick()
        assertEquals(View.GONE, accident.visibility)
        assertEquals(View.GONE, yugo.visibility)
        // Each close button hides its popup and reports false to the delegate.
        assertEquals(listOf(false, false), shown.takeLast(2))
    }

    /** The via popup shows its via; remove hands the via to the delegate and hides the popup. */
    @Test
    fun viaRemoveReachesDelegate() {
        val view = ViaPopupView(activity).also { it.delegate = delegate; column.addView(it); it.initialize() }
        // The popup must show the via's name and address.
        view.via = KNPOI("Seoul Stn", IntPoint(10, 20), "Hangang-daero 405")
        assertTrue(texts(view).containsAll(listOf("Seoul Stn", "Hangang-daero 405")))
        assertEquals(View.VISIBLE, view.visibility)
        shot("ViaPopupView")
        view.findViewById<View>(R.id.popup_info_via_btn_remove).performClick()
        assertEquals(listOf("Seoul Stn" to -1), added)
        assertEquals(View.GONE, view.visibility)
    }
}
