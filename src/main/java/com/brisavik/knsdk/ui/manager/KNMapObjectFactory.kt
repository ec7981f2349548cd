/*
 * Turns route objects, via points, alternative-route comparisons and nearby POI search results
 * into KNMapMarker instances, each with a bitmap icon, priority, integer tag, info payload and
 * optional visible range. Icons come from one of two sources: a drawable decoded directly through
 * getPinIconRes, or a layout that is inflated (or taken from ViewCache), filled with data and
 * rasterized by KNImageMakeUtil.makeViewToImage under an integer key. Route markers keep a
 * RouteObjParam in info, which lets refreshRoutePinMarker rebuild their icon later. applyPinOffset
 * reads the icon height, so it must run after the icon is assigned. The object holds no mutable
 * state of its own.
 */
package com.brisavik.knsdk.ui.manager

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundData
import com.brisavik.knsdk.api.objects.KNPoiAroundDataOilPrice
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNMultiRouteInfo
import com.brisavik.knsdk.livedata.PoiIconHelper
import com.brisavik.knsdk.livedata.ResourceHelper
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.utils.KNImageMakeUtil
import com.brisavik.knsdk.ui.utils.getKNCostStr
import com.brisavik.knsdk.ui.utils.getKNDistStr
import com.brisavik.knsdk.ui.utils.getKNNumToStr
import com.brisavik.knsdk.ui.utils.getKNTimeStr
import com.brisavik.knsdk.ui.utils.getRgImgIdxWithRgCode
import com.brisavik.knsdk.ui.view.KNTextView
import com.brisavik.knsdk.viewcache.ViewCache
import kotlin.math.max

internal object KNMapObjectFactory {

	/**
	 * Hashed to form the shared tag of every multi-route marker, and used as the prefix of the key
	 * under which its icon is rasterized.
	 */
	private const val TAG_MULTIROUTE = "TAG_MULTIROUTE"

	/**
	 * Lifts the pin so its bottom edge sits on the coordinate: the offset is half the current icon
	 * height. For example, an icon 48 px high gives (0, 24). A marker with no icon gets 0. Types
	 * not listed below are left untouched.
	 */
	private fun applyPinOffset(marker: KNMapMarker, type: KNRouteObjType) {

		when (type) {
			KNRouteObjType.ROUTE_CAM,
			KNRouteObjType.ROUTE_SPEEDCAM,
			KNRouteObjType.ROUTE_OLD_DIESELCAM,
			KNRouteObjType.ROUTE_MOVECAM,
			KNRouteObjType.ROUTE_INFOCAM,
			KNRouteObjType.ROUTE_HEIGHT_LIMIT_POS,
			KNRouteObjType.ROUTE_WEIGHT_LIMIT_POS,
			KNRouteObjType.ROUTE_CITS_TRAFFIC_LIGHT,
			KNRouteObjType.ROUTE_HUMP,
			KNRouteObjType.ROUTE_UTURN,
			KNRouteObjType.ROUTE_SAFETY,
			KNRouteObjType.ROUTE_BACK_CAM,
			KNRouteObjType.ROUTE_SECTION_CAM_START,
			KNRouteObjType.ROUTE_SECTION_CAM_END,
			KNRouteObjType.ROUTE_SCHOOLZONE -> {
				// Only this camera and safety group is limited to the range 0 to 10. The
				// around-search markers use 0 to 2000.
				marker.setVisibleRange(0f, 10f)
				marker.pixelOffset = IntPoint(0, marker.icon?.let { it.height / 2 } ?: 0)
			}

			KNRouteObjType.ROUTE_UTURN_INDOOR -> {
				marker.pixelOffset = IntPoint(0, marker.icon?.let { it.height / 2 } ?: 0)
			}

			KNRouteObjType.ROUTE_MULTIROUTE -> {
				marker.pixelOffset = IntPoint(0, marker.icon?.let { it.height / 2 } ?: 0)
			}

			else -> Unit
		}
	}

	/**
	 * Builds the popup that compares an alternative route with the current one, anchored at
	 * fromLocation. The view is bound before layoutMultiRouteMarker because that call rasterizes
	 * the view as it stands at that moment.
	 */
	fun careateMultiRouteMarker(context: Context, multiRouteInfo: KNMultiRouteInfo, isNight: Boolean): KNMapMarker {
		val view = LayoutInflater.from(context).inflate(
			R.layout.view_multi_route_popup,
			null,
			false
		)
		bindMultiRoutePopup(context, view, multiRouteInfo)

		val position = multiRouteInfo.fromLocation.pos.toFloatPoint()
		val marker = KNMapMarker(position)
		marker.priority = KNRouteObjType.ROUTE_MULTIROUTE.priority
		// The tag depends only on the constant's content, so every marker built here carries the
		// same tag value.
		marker.tag = TAG_MULTIROUTE.intern().hashCode()
		layoutMultiRouteMarker(marker, view, multiRouteInfo, isNight)
		marker.useLongPressed = false

		return marker
	}

	/**
	 * Builds one price pin per POI, in list order. The first entry of fullCCodeList picks the
	 * category: a null list throws NullPointerException and an empty one throws
	 * IndexOutOfBoundsException.
	 */
	fun createAroundOilMarker(
		context: Context,
		dataList: List<KNPoiAroundData>,
		aFuleType: KNCarFuel
	): List<KNMapMarker> {
		return dataList.map {
			val code = KNCategoryPoiCode.fromValue(it.fullCCodeList!![0])
			// Categories other than oil and gas stations get a hidden pin view, but a marker is
			// still created for them.
			val pinView = ViewCache.getView(context, R.layout.view_around_pin_oil).apply {
				if (code != KNCategoryPoiCode.KNCategoryPoiCode_OilSt &&
					code != KNCategoryPoiCode.KNCategoryPoiCode_GasSt
				) {
					visibility = View.GONE
				}
			}
			val typeImgView = pinView.findViewById<ImageView>(R.id.around_pin_oil_type)
			val selfImgView = pinView.findViewById<ImageView>(R.id.around_pin_oil_self)
			val washImgView = pinView.findViewById<ImageView>(R.id.around_pin_oil_wash)
			val textView = pinView.findViewById<KNTextView>(R.id.around_pin_oil_price)

			// When price data is present, PoiIconHelper chooses the icon. Without it, gas stations
			// get the gas drawable and every other category gets the oil bubble.
			val iconRes = it.oilPrice?.let { price -> PoiIconHelper.getOilPriceIconRes(price) } ?: when (code) {
				KNCategoryPoiCode.KNCategoryPoiCode_GasSt -> R.drawable.kn_navi_view_component_map_view_gas_0
				else -> R.drawable.ic_bubble_oil
			}

			// A resource id of 0 hides the whole pin. The marker is still returned, with its icon
			// rasterized from the hidden view.
			if (iconRes == 0) pinView.visibility = View.GONE

			typeImgView.visibility = View.VISIBLE
			typeImgView.setImageResource(iconRes)

			// Only an explicit true shows the self-service or car-wash badge; both false and null
			// hide it. The price label is hidden whenever getOilPriceText returns an empty string.
			it.oilPrice?.let { p ->
				selfImgView.visibility = if (p.self == true) View.VISIBLE else View.GONE
				washImgView.visibility = if (p.carWash == true) View.VISIBLE else View.GONE

				val priceStr = getOilPriceText(context, p, code, aFuleType)

				if (priceStr.isEmpty()) {
					textView.visibility = View.GONE
				} else {
					textView.visibility = View.VISIBLE
					textView.text = priceStr
				}
			} ?: kotlin.run {
				selfImgView.visibility = View.GONE
				selfImgView.visibility = View.GONE
				washImgView.visibility = View.GONE
				textView.visibility = View.GONE
			}

			// The raw integer coordinates are converted to floats. The same getPoiKeyHash value
			// serves as both the marker tag and the rasterization key.
			KNMapMarker(FloatPoint(it.x.toFloat(), it.y.toFloat())).apply {
				priority = 15
				tag = PoiIconHelper.getPoiKeyHash(it)
				icon = KNImageMakeUtil.makeViewToImage(pinView, tag, false)
				info = it
				setVisibleRange(0f, 2000f)
				useLongPressed = false
			}
		}
	}

	/**
	 * Builds generic category pins. Their layout content is set by bindAroundPinView.
	 */
	fun createAroundPinMarker(context: Context, dataList: List<KNPoiAroundData>): List<KNMapMarker> {
		return dataList.map {
			val code = KNCategoryPoiCode.fromValue(it.fullCCodeList!![0])
			val point = IntPoint(it.x,it.y)
			val pinView = ViewCache.getView(context, R.layout.view_around_pin).also { view ->
				bindAroundPinView(context, view, it, code)
			}
			KNMapMarker(FloatPoint(it.x.toFloat(), it.y.toFloat())).apply {
				priority = 15
				// The key joins poiId, an underscore and the IntPoint's string form. Two POIs with
				// the same id at different points therefore get different tags.
				tag = "${it.poiId}_$point".intern().hashCode()
				icon = KNImageMakeUtil.makeViewToImage(pinView, tag, false)
				info = it
				setVisibleRange(0f, 2000f)
				useLongPressed = false
			}
		}
	}

	/**
	 * Builds charging-station pins. The text label appears only when chargerConnector is neither
	 * null nor empty.
	 */
	fun createAroundPowStMarker(context: Context, dataList: List<KNPoiAroundData>): List<KNMapMarker> {
		return dataList.map {
			val pinView = ViewCache.getView(context, R.layout.view_around_pin_pow_st)
			pinView.findViewById<KNTextView>(R.id.around_pin_pow_st_text).apply {
				// Because of the plain let after the safe call, this block runs even when
				// placeType is null. In that case connector is null and the label is hidden.
				it.placeType?.chargerConnector.let { connector ->
					if (connector.isNullOrEmpty()) {
						visibility = View.GONE
					} else {
						visibility = View.VISIBLE
						// Fast or slow wording depends only on isFastCharger returning true; false
						// and null both give the slow label.
						val strResId = if (it.placeType?.isFastCharger() == true) {
							R.string.label_electronic_fast_charge
						} else {
							R.string.label_electronic_slow_charge
						}
						text = this.context.applicationContext.resources.getString(strResId)
					}
				}
			}
			KNMapMarker(FloatPoint(it.x.toFloat(), it.y.toFloat())).apply {
				priority = 15
				tag = PoiIconHelper.getPoiKeyHash(it)
				icon = KNImageMakeUtil.makeViewToImage(pinView, tag, false)
				info = it
				setVisibleRange(0f, 2000f)
				useLongPressed = false
			}
		}
	}

	/**
	 * Widens the integer point to a DoublePoint and delegates to the DoublePoint overload.
	 */
	fun createRoutePinMarker(context: Context, type: KNRouteObjType, point: IntPoint, param: Any? = null): KNMapMarker {
		return createRoutePinMarker(context, type, DoublePoint(point.x.toDouble(), point.y.toDouble()), param)
	}

	/**
	 * Widens the integer point and delegates to the DoublePoint overload of createViaPinMarker.
	 */
	fun createViaPinMarker(context: Context, pinText: String, point: IntPoint, param: Any? = null): KNMapMarker {
		return createViaPinMarker(context, pinText, DoublePoint(point.x.toDouble(), point.y.toDouble()), param)
	}

	/**
	 * Rebuilds the icon of a marker already made by createRoutePinMarker or createViaPinMarker,
	 * using the RouteObjParam stored in info. Markers whose info is anything else, such as
	 * KNPoiAroundData, return unchanged, and so do via markers with a null pinText. Position,
	 * priority and tag are not touched.
	 */
	fun refreshRoutePinMarker(context: Context, marker: KNMapMarker) {
		val param = marker.info as? RouteObjParam ?: return
		if (param.type == KNRouteObjType.ROUTE_VIAS) {
			val pinText = param.pinText ?: return
			val view = LayoutInflater.from(context).inflate(
				R.layout.view_via_pins,
				null,
				false
			).also {
				it.findViewById<TextView>(R.id.via_pins_title).apply {
					text = pinText
				}
			}

			// Uses the same key that createViaPinMarker builds from the text, so the refreshed
			// icon is rasterized under a matching key.
			val tag = "ROUTE_VIAS_$pinText".intern().hashCode()
			marker.icon = KNImageMakeUtil.makeViewToImage(view, tag, false)
		} else {
			val iconRes = getPinIconRes(param.type)
			marker.icon = BitmapFactory.decodeResource(context.resources, iconRes)
			// The offset is applied again because the decoded icon sets the height it is based on.
			applyPinOffset(marker, param.type)
		}
	}

	/**
	 * Re-renders an existing multi-route marker with new data or a new day/night flag. Its
	 * position, priority and tag stay as they were created.
	 */
	fun updateMultiRouteMarker(context: Context, marker: KNMapMarker, multiRouteInfo: KNMultiRouteInfo, isNight: Boolean) {
		val view = LayoutInflater.from(context).inflate(
			R.layout.view_multi_route_popup,
			null,
			false
		)
		bindMultiRoutePopup(context, view, multiRouteInfo)
		layoutMultiRouteMarker(marker, view, multiRouteInfo, isNight)
	}

	/**
	 * Builds a route marker whose icon is a plain drawable chosen by type. Its priority comes from
	 * the enum.
	 */
	fun createRoutePinMarker(context: Context, type: KNRouteObjType, point: DoublePoint, param: Any? = null): KNMapMarker {
		return KNMapMarker(point.toFloatPoint()).also {
			if (it.icon == null || it.icon?.isRecycled == false) {
				it.icon = BitmapFactory.decodeResource(context.resources, getPinIconRes(type))
			}
			// Runs after the icon step because the offset is computed from the icon height.
			applyPinOffset(it, type)
			it.priority = type.priority
			// Stores the type and caller payload so refreshRoutePinMarker can find the drawable
			// again.
			it.info = RouteObjParam(type, param)
			it.useLongPressed = false
		}
	}

	/**
	 * Builds a via marker whose icon shows pinText. Two vias with identical text get the same tag
	 * and the same rasterization key.
	 */
	fun createViaPinMarker(context: Context, pinText: String, point: DoublePoint, param: Any? = null): KNMapMarker {
		val view = LayoutInflater.from(context).inflate(
			R.layout.view_via_pins,
			null,
			false
		).also {
			it.findViewById<TextView>(R.id.via_pins_title).apply {
				text = pinText
			}
		}
		val tag = "ROUTE_VIAS_$pinText".intern().hashCode()
		return KNMapMarker(FloatPoint(point.x.toFloat(), point.y.toFloat())).also {
			// The priority is taken from ROUTE_VIA (13), while the info type is ROUTE_VIAS. That
			// ROUTE_VIAS type is what sends refreshRoutePinMarker into its text branch.
			it.priority = KNRouteObjType.ROUTE_VIA.priority
			it.icon = KNImageMakeUtil.makeViewToImage(view, tag, false)
			it.tag = "ROUTE_VIAS_$pinText".intern().hashCode()
			it.info = RouteObjParam(KNRouteObjType.ROUTE_VIAS, param, pinText)
			it.useLongPressed = false
		}
	}

	/**
	 * The key combines the position, the direction code and the night flag, so each combination is
	 * rasterized under its own key.
	 */
	private fun layoutMultiRouteMarker(marker: KNMapMarker, view: View, info: KNMultiRouteInfo, isNight: Boolean) {
		val point = IntPoint(info.fromLocation.pos.x.toInt(), info.fromLocation.pos.y.toInt())
		val direction = info.direction.rgCode.value
		val tag = "${TAG_MULTIROUTE}_${point}_${direction}_$isNight"
		marker.icon = KNImageMakeUtil.makeViewToImage(view, tag.intern().hashCode(), false)
		// A missing icon gives zero for both sizes, which leaves the offset at (0, 0).
		val iconWidth = marker.icon?.width ?: 0
		val iconHeight = marker.icon?.height ?: 0
		// half width is an integer division before the fractional part is added
		val offsetX = (iconWidth / 2) + iconWidth * 0.2
		val offsetY = (iconHeight) * 1.3
		// The horizontal offset is negated and both values are truncated. For example, an icon 101
		// wide and 40 high gives 50 + 20.2 = 70.2, so x is -70, and 40 × 1.3 = 52.0, so y is 52.
		marker.pixelOffset = IntPoint(-offsetX.toInt(), offsetY.toInt())
	}

	/**
	 * This when expression covers every KNRouteObjType with no else branch. Adding a constant to
	 * the enum will not compile until it is mapped here. ROUTE_YUGO_FESTIVAL shares the accident
	 * drawable.
	 */
	@DrawableRes
	private fun getPinIconRes(type: KNRouteObjType) = when(type) {
		KNRouteObjType.ROUTE_CAM,
		KNRouteObjType.ROUTE_SPEEDCAM,
		KNRouteObjType.ROUTE_OLD_DIESELCAM -> R.drawable.map_camera
		KNRouteObjType.ROUTE_MOVECAM -> R.drawable.map_camera_move
		KNRouteObjType.ROUTE_INFOCAM -> R.drawable.map_camera_info
		KNRouteObjType.ROUTE_HEIGHT_LIMIT_POS,
		KNRouteObjType.ROUTE_WEIGHT_LIMIT_POS -> R.drawable.map_limit_pos
		KNRouteObjType.ROUTE_CITS_TRAFFIC_LIGHT -> R.drawable.map_cits_traffic_light
		KNRouteObjType.ROUTE_HUMP -> R.drawable.map_hump
		KNRouteObjType.ROUTE_UTURN -> R.drawable.map_uturn
		KNRouteObjType.ROUTE_SAFETY -> R.drawable.map_safety
		KNRouteObjType.ROUTE_BACK_CAM -> R.drawable.map_camera_back
		KNRouteObjType.ROUTE_SECTION_CAM_START -> R.drawable.map_camera_start
		KNRouteObjType.ROUTE_SECTION_CAM_END -> R.drawable.map_camera_end
		KNRouteObjType.ROUTE_SCHOOLZONE -> R.drawable.map_schoolzone
		KNRouteObjType.ROUTE_UTURN_INDOOR -> R.drawable.map_uturn_indoor
		KNRouteObjType.ROUTE_MULTIROUTE -> R.drawable.map_icon_multiroute
		KNRouteObjType.ROUTE_START -> R.drawable.map_start
		KNRouteObjType.ROUTE_END -> R.drawable.map_pin_end
		KNRouteObjType.ROUTE_VIA -> R.drawable.map_pin_via
		KNRouteObjType.ROUTE_VIAS -> R.drawable.map_pin_via_bg
		KNRouteObjType.ROUTE_GOAL -> R.drawable.map_goal
		KNRouteObjType.ROUTE_END_DIMMED -> R.drawable.map_pin_end_dimmed
		KNRouteObjType.ROUTE_YUGO_ACCIDENT,
		KNRouteObjType.ROUTE_YUGO_FESTIVAL -> R.drawable.yugo_accident
		KNRouteObjType.ROUTE_YUGO_CONSTRUCTION -> R.drawable.yugo_construction
		KNRouteObjType.ROUTE_YUGO_REGULATION -> R.drawable.yugo_regulation
		KNRouteObjType.ROUTE_YUGO_WEATHER -> R.drawable.yugo_weather
		KNRouteObjType.ROUTE_SECTION -> R.drawable.map_pin_guide
		KNRouteObjType.ROUTE_CITS_PED -> R.drawable.map_cits_ped
	}

	/**
	 * Picks a price for an oil station by fuel type; fuels not listed fall back to priceG. Every
	 * other category, including gas stations, uses priceL. Only a positive value produces text.
	 * For example, diesel with priceD 1650 gives getKNNumToStr(1650) + " " + the suffix resource.
	 * A zero or negative value gives "", which hides the label.
	 */
	private fun getOilPriceText(context: Context, price: KNPoiAroundDataOilPrice, code: KNCategoryPoiCode, fuel: KNCarFuel): String {
		val value =
			if (code == KNCategoryPoiCode.KNCategoryPoiCode_OilSt) {
				when (fuel) {
					KNCarFuel.KNCarFuel_Gasoline -> price.priceG
					KNCarFuel.KNCarFuel_Diesel -> price.priceD
					KNCarFuel.KNCarFuel_Premium_Gasoline -> price.priceP
					else -> price.priceG
				}
			} else {
				price.priceL
			}
		return if (value > 0) getKNNumToStr(value) + " " + context.getString(R.string.kn_around_price_text) else ""
	}

	/**
	 * Fills a generic around pin with the category icon, the name and, for parking only, a fee
	 * label. The name width is adjusted to match that fee label.
	 */
	private fun bindAroundPinView(context: Context, pinView: View, data: KNPoiAroundData, code: KNCategoryPoiCode) {
		val imgView = pinView.findViewById<ImageView>(R.id.around_pin_image)
		val nameView = pinView.findViewById<KNTextView>(R.id.around_pin_name)
		val saveView = pinView.findViewById<KNTextView>(R.id.around_pin_save)

		// Categories without their own drawable fall to the etc icon.
		val typeImgResId = when (code) {
			KNCategoryPoiCode.KNCategoryPoiCode_PowSt -> R.drawable.kn_navi_view_around_pin_charge
			KNCategoryPoiCode.KNCategoryPoiCode_Parking -> R.drawable.kn_navi_view_around_pin_parking
			KNCategoryPoiCode.KNCategoryPoiCode_Food -> R.drawable.kn_navi_view_around_pin_food
			KNCategoryPoiCode.KNCategoryPoiCode_Cafe -> R.drawable.kn_navi_view_around_pin_cafe
			KNCategoryPoiCode.KNCategoryPoiCode_Bank -> R.drawable.kn_navi_view_around_pin_bank
			KNCategoryPoiCode.KNCategoryPoiCode_Mart -> R.drawable.kn_navi_view_around_pin_mart
			KNCategoryPoiCode.KNCategoryPoiCode_Hotel -> R.drawable.kn_navi_view_around_pin_hotel
			KNCategoryPoiCode.KNCategoryPoiCode_Travel -> R.drawable.kn_navi_view_around_pin_travel
			KNCategoryPoiCode.KNCategoryPoiCode_Hospital -> R.drawable.kn_navi_view_around_pin_hospital
			KNCategoryPoiCode.KNCategoryPoiCode_Pharmacy -> R.drawable.kn_navi_view_around_pin_pharmacy
			KNCategoryPoiCode.KNCategoryPoiCode_Convenience -> R.drawable.kn_navi_view_around_pin_convenience
			KNCategoryPoiCode.KNCategoryPoiCode_Garage -> R.drawable.kn_navi_view_around_pin_car
			else -> R.drawable.kn_navi_view_around_pin_etc
		}

		imgView.setImageResource(typeImgResId)

		// An empty name hides the name view rather than leaving a blank line.
		if (!data.name.isNullOrEmpty()) {
			nameView.text = data.name
			nameView.visibility = View.VISIBLE
		} else {
			nameView.visibility = View.GONE
		}

		// Only the first entry of chargeList is shown. A null value appends a fixed literal
		// suffix; otherwise kn_around_price is formatted with the value and appended after the
		// entry's name.
		if (code == KNCategoryPoiCode.KNCategoryPoiCode_Parking) {
			val privateParkinglist = data.parkingLot?.chargeList
			val privateParking = privateParkinglist?.firstOrNull()
			val displayText = privateParking?.let {
				var baseStr = if (it.name.isNullOrEmpty()) "" else it.name
				baseStr += if (it.value == null) " 무료"
				else " ${pinView.context.applicationContext.getString(R.string.kn_around_price, it.value)}"
				baseStr
			} ?: ""
			// With no fee label, the name is capped at 66 dp converted to pixels.
			if (displayText.isEmpty()) {
				saveView.visibility = View.GONE
				nameView.maxWidth = ResourceHelper.dpToPx(context, 66f)
			} else {
				saveView.visibility = View.VISIBLE
				saveView.text = displayText

				// Measuring with UNSPECIFIED yields the label's natural width. The name may then
				// grow to match that width but never falls below 66 dp. For example, a 200 px
				// label at 3x density (66 dp = 198 px) gives a cap of 200.
				val measureSpecWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
				val measureSpecHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
				saveView.measure(measureSpecWidth, measureSpecHeight)
				nameView.maxWidth = max(saveView.measuredWidth, ResourceHelper.dpToPx(context, 66f))
			}
		} else {
			saveView.visibility = View.GONE
		}
		val viewWidth = pinView.width.toFloat()
		val viewHeight = pinView.height.toFloat()
		PointF(viewWidth, viewHeight)
	}

	/**
	 * Fills the popup with a direction arrow and three signed comparisons: time, distance and
	 * cost. A negative gap shows its magnitude followed by the decrease word in blueSpan; a
	 * positive gap shows the increase word in redSpan.
	 */
	private fun bindMultiRoutePopup(context: Context, view: View, multiRouteTrafficInfo: KNMultiRouteInfo) {
		val directionImage = view.findViewById<ImageView>(R.id.multi_route_popup_direction).apply {
			val rgIndex = getRgImgIdxWithRgCode(multiRouteTrafficInfo.direction.rgCode)
			val arrowName = "arrow_multiroute_${rgIndex}"

			// The arrow drawable is looked up by a name built from the guidance image index.
			// getIdentifier returns 0 when no drawable has that name.
			val imageRes = context.resources.getIdentifier(
				arrowName,
				"drawable",
				context.packageName
			)
			setImageResource(imageRes)
		}

		val timeView = view.findViewById<TextView>(R.id.multi_route_popup_time)
		val distView = view.findViewById<TextView>(R.id.multi_route_popup_dist)
		val costView = view.findViewById<TextView>(R.id.multi_route_popup_cost)
		val blueSpan = ForegroundColorSpan(Color.parseColor("#0e94f7"))
		val redSpan = ForegroundColorSpan(Color.parseColor("#db0000"))

		val lowStr = context.getString(R.string.multi_route_decrease)
		val highStr = context.getString(R.string.multi_route_increase)
		// The last two non-else branches below run only when this divided gap is zero while the
		// raw gap is not. They show the minimum-time label instead of a zero duration.
		val timeGap = multiRouteTrafficInfo.timeGap / 60

		val timeSpannableStr = when {
			timeGap < 0 -> {
				val dataStr = "${getKNTimeStr(-timeGap)} $lowStr"
				SpannableStringBuilder(dataStr).apply {
					// The span covers only the trailing word. For example, a 9-character string
					// with a 2-character word is colored from index 7 to 9.
					setSpan(blueSpan, dataStr.length - lowStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			timeGap > 0 -> {
				val dataStr = "${getKNTimeStr(timeGap)} $highStr"
				SpannableStringBuilder(dataStr).apply {
					setSpan(redSpan, dataStr.length - highStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			multiRouteTrafficInfo.timeGap > 0 -> {
				val dataStr = "${context.getString(R.string.multi_route_time_min)} $highStr"
				SpannableStringBuilder(dataStr).apply {
					setSpan(redSpan, dataStr.length - highStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			multiRouteTrafficInfo.timeGap < 0 -> {
				val dataStr = "${context.getString(R.string.multi_route_time_min)} $lowStr"
				SpannableStringBuilder(dataStr).apply {
					setSpan(blueSpan, dataStr.length - lowStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			else -> {
				// A zero raw gap shows the same-route label with no color.
				SpannableStringBuilder(context.getString(R.string.multi_route_same))
			}
		}

		timeView.text = timeSpannableStr

		// Distance has no minimum fallback: a zero gap always shows the same-route label.
		val distGap = multiRouteTrafficInfo.distGap
		val distSpannableStr = when {
			distGap < 0 -> {
				val dataStr = "${getKNDistStr(-distGap)} $lowStr"
				SpannableStringBuilder(dataStr).apply {
					setSpan(blueSpan, dataStr.length - lowStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			distGap > 0 -> {
				val dataStr = "${getKNDistStr(distGap)} $highStr"
				SpannableStringBuilder(dataStr).apply {
					setSpan(redSpan, dataStr.length - highStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			else -> {
				SpannableStringBuilder(context.getString(R.string.multi_route_same))
			}
		}
		distView.text = distSpannableStr

		// Unlike time and distance, a zero cost gap produces an empty string, and the cost row is
		// hidden entirely.
		val costGap = multiRouteTrafficInfo.costGap
		val costSpannableStr: CharSequence = when {
			costGap < 0 -> {
				val dataStr = "${getKNCostStr(-costGap)} $lowStr"
				SpannableStringBuilder(dataStr).apply {
					setSpan(blueSpan, dataStr.length - lowStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			costGap > 0 -> {
				val dataStr = "${getKNCostStr(costGap)} $highStr"
				SpannableStringBuilder(dataStr).apply {
					setSpan(redSpan, dataStr.length - highStr.length, dataStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
				}
			}

			else -> {
				""
			}
		}

		if (costSpannableStr.isEmpty()) {
			costView.visibility = View.GONE
		} else {
			costView.visibility = View.VISIBLE
			costView.text = costSpannableStr
		}
	}

	/**
	 * The info payload of route markers. pinText is set only for via markers, and it is what
	 * refreshRoutePinMarker needs to redraw them.
	 */
	internal data class RouteObjParam(
		val type: KNRouteObjType,
		val data: Any?,
		val pinText: String? = null
	)

	/**
	 * Each type carries the value copied into the marker's priority. Several types share a value,
	 * and declaration order is not sorted by priority (ROUTE_SECTION at 15 follows
	 * ROUTE_MULTIROUTE at 14), so ordinal order and priority order differ.
	 */
	enum class KNRouteObjType(val priority: Int) {
		ROUTE_MULTIROUTE(14),
		ROUTE_SECTION(15),
		ROUTE_VIA(13),
		ROUTE_VIAS(13),
		ROUTE_END(12),
		ROUTE_END_DIMMED(12),
		ROUTE_GOAL(12),
		ROUTE_START(11),
		ROUTE_SPEEDCAM(10),
		ROUTE_CAM(10),
		ROUTE_BACK_CAM(10),
		ROUTE_SECTION_CAM_START(10),
		ROUTE_SECTION_CAM_END(10),
		ROUTE_MOVECAM(9),
		ROUTE_YUGO_ACCIDENT(8),
		ROUTE_YUGO_CONSTRUCTION(8),
		ROUTE_YUGO_FESTIVAL(8),
		ROUTE_YUGO_REGULATION(8),
		ROUTE_YUGO_WEATHER(8),
		ROUTE_INFOCAM(7),
		ROUTE_UTURN(6),
		ROUTE_UTURN_INDOOR(6),
		ROUTE_CITS_TRAFFIC_LIGHT(5),
		ROUTE_CITS_PED(4),
		ROUTE_SCHOOLZONE(3),
		ROUTE_HEIGHT_LIMIT_POS(2),
		ROUTE_WEIGHT_LIMIT_POS(1),
		ROUTE_HUMP(0),
		ROUTE_SAFETY(0),
		ROUTE_OLD_DIESELCAM(10)
	}
}
