/*
 * Puts names, distances, prices and times into text views: a distance in metres becomes
 * "350 m" / "2.3 km" (getKNDistStr), a price "1,650 won" for the car's fuel, a time "HH:mm".
 * A null text leaves the view empty.
 */
package com.brisavik.knsdk.livedata

import android.widget.TextView
import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.R
import com.brisavik.knsdk.api.objects.KNPoiAroundDataOilPrice
import com.brisavik.knsdk.ui.utils.getKNDistStr
import com.brisavik.knsdk.ui.utils.getKNNumToStr
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TextBinder {
    fun bind(view: TextView, text: String?) {
        view.text = text ?: ""
    }

    fun bind(view: TextView, distance: Int) {
        view.text = getKNDistStr(distance)
    }

    fun bindText(view: TextView, text: String?) = bind(view, text)

    fun setText(view: TextView, text: String?) = bind(view, text)

    fun bindDistance(view: TextView, distance: Int) = bind(view, distance)

    fun setDistanceText(view: TextView, distance: Int) = bind(view, distance)

    /** The price of the car's fuel; no price (or 0) leaves the view empty. */
    fun bindOilPrice(view: TextView, price: KNPoiAroundDataOilPrice?, fuel: KNCarFuel?) {
        val value = when (fuel) {
            KNCarFuel.KNCarFuel_Gasoline -> price?.priceG
            KNCarFuel.KNCarFuel_Premium_Gasoline -> price?.priceP
            KNCarFuel.KNCarFuel_Diesel -> price?.priceD
            KNCarFuel.KNCarFuel_LPG -> price?.priceL
            else -> null
        } ?: 0
        view.text = if (value > 0) view.context.getString(R.string.kn_around_price, getKNNumToStr(value)) else ""
    }

    fun bindStartTime(view: TextView, time: Date) {
        view.text = timeText(time.time)
    }

    fun bindEndTime(view: TextView, time: Date) {
        view.text = timeText(time.time)
    }

    private fun timeText(millis: Long): String =
        if (millis > 0) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis)) else ""
}

internal fun TextView.setNameText(name: String?) = TextBinder.bind(this, name)

internal fun TextView.setDistanceText(distance: Int) = TextBinder.bind(this, distance)
