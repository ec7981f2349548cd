/*
 * The recommended stations' pages: one page a station, showing why it is recommended, its name,
 * distance and price. HideTimerHost is the popup the pages belong to; a tap on a page closes it.
 */
package com.brisavik.knsdk.recommendinfo

import android.view.Gravity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brisavik.knsdk.api.objects.KNPoiDetailInfo
import com.brisavik.knsdk.livedata.TextBinder
import com.brisavik.knsdk.navistate.NaviStateHolder
import com.brisavik.knsdk.ui.component.KNRecommendDataCode
import com.brisavik.knsdk.ui.utils.getKNDistStr
import com.brisavik.knsdk.ui.view.KNTextView

/**
 * A tap on any page calls closePopup on the host set as the adapter's listener.
 */
interface HideTimerHost {
    fun closePopup()
}

internal class AroundInfoAdapter : RecyclerView.Adapter<AroundInfoAdapter.PageHolder>() {
    /**
     * Each page pairs a station with the reason it was recommended; a page's position is its index
     * here.
     */
    val items = mutableListOf<Pair<KNPoiDetailInfo, KNRecommendDataCode>>()
    /**
     * While null, a tap on a page does nothing. The value is read at tap time, so a host set after
     * binding still gets the tap.
     */
    var listener: HideTimerHost? = null

    /**
     * A position outside items throws, as the list lookup does.
     */
    fun getItem(position: Int): KNPoiDetailInfo = items[position].first

    class PageHolder(val text: KNTextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
        PageHolder(KNTextView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER_VERTICAL
            /**
             * -0x1 is 0xFFFFFFFF as ARGB, which is opaque white.
             */
            setTextColor(-0x1)
        })

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val (info, code) = items[position]
        // DataCodeNone gives an empty reason, so the page's first line is blank. Both
        // cost-and-distance codes share one text.
        val reason = when (code) {
            KNRecommendDataCode.DataCodeCost -> "Lowest price"
            KNRecommendDataCode.DataCode20Cost -> "Lowest price within 20 km"
            KNRecommendDataCode.DataCodeCostDist, KNRecommendDataCode.DataCode20CostDist -> "Lowest price, nearest"
            KNRecommendDataCode.DataCodeDist -> "Nearest"
            KNRecommendDataCode.DataCodeNone -> ""
        }
        // Must run before the next line: it writes the price into the view, and the next line
        // reads that text back and appends it. Swapping the two would show the previous page's
        // text instead.
        TextBinder.bindOilPrice(holder.text, info.oilPrice, NaviStateHolder.carFuel.value)
        // A null name leaves an empty gap, so the second line starts with two spaces.
        holder.text.text = "$reason\n${info.name ?: ""}  ${getKNDistStr(info.distance)}  ${holder.text.text}"
        holder.itemView.setOnClickListener { listener?.closePopup() }
    }
}
