/*
 * The answer to a highway service area's fuel price request: the fare line of its panel shows the
 * price of the car's fuel at the service area's own station, and the lowest-price mark shows when
 * that station is the cheapest of those asked for.
 */
package com.brisavik.knsdk.popupinfo

import com.brisavik.knsdk.KNCarFuel
import com.brisavik.knsdk.api.objects.KNPoiDetailResult
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.ui.component.KNComponentHighwayInfoView
import com.brisavik.knsdk.ui.utils.getKNCostStr

internal class RouteTable(
    private val iconRefresh: KNComponentHighwayInfoView.IconRefreshCallback,
    private val view: KNComponentHighwayInfoView,
    private val stIds: List<String>,
    private val carFuel: KNCarFuel,
    private val optionRefresh: KNComponentHighwayInfoView.OptionRefreshCallback,
) : (KNError?, KNPoiDetailResult?) -> Unit {
    override fun invoke(error: KNError?, result: KNPoiDetailResult?) {
        if (error != null || result == null) return
        val station = result.detailList?.mapNotNull { it.info }?.firstOrNull { it.poiId in stIds } ?: return
        val price = when (carFuel) {
            KNCarFuel.KNCarFuel_Gasoline -> station.oilPrice?.priceG
            KNCarFuel.KNCarFuel_Diesel -> station.oilPrice?.priceD
            KNCarFuel.KNCarFuel_LPG -> station.oilPrice?.priceL
            KNCarFuel.KNCarFuel_Premium_Gasoline -> station.oilPrice?.priceP
            else -> null
        }
        if (price != null && price != 0) optionRefresh.callback(getKNCostStr(price))
        iconRefresh.callback(view.checkFirstPoiMatches(station.poiId, result))
    }
}
