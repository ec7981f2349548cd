/*
 * A road event (yugo) on the route: its icon code, title, description, the time it runs and the
 * logo of the provider that reported it.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

import com.brisavik.knsdk.ui.data.KNElectricChargerStatus
import java.util.Date

data class KNRoadEvent(
    val code: Int,
    val title: String?,
    val desc: String?,
    val startTime: Date,
    val endTime: Date,
    val icon: KNElectricChargerStatus? = null
)
