/*
 * C-ITS guidance objects: what the road side tells the driver ahead of the current location, an
 * accident, an approaching emergency vehicle, or a traffic signal's phases, each at a route location.
 */
package com.brisavik.knsdk.guidance.knguidance.citsguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

/** Whether a C-ITS event is in sight of the driver or has gone. */
enum class KNCitsState {
    KNCitsState_OnSight,
    KNCitsState_Gone
}

/** A C-ITS event at a route location. */
open class KNCits(val location: KNLocation, var state: KNCitsState = KNCitsState.KNCitsState_OnSight)

/** An accident ahead: its texts, road, time span and the voice clips (URIs) that announce it. */
class KNCits_Accident(
    location: KNLocation,
    val title: String?,
    val text: String?,
    val roadName: String?,
    val startTime: String?,
    val endTime: String?,
    val voiceMan: String,
    val voiceWoman: String
) : KNCits(location)

/** An emergency vehicle approaching from behind, last reported at updateTime ("yyyyMMdd HH:mm:ss"). */
class KNCits_Emergency(
    location: KNLocation,
    val updateTime: String?,
    val voiceMan: String,
    val voiceWoman: String
) : KNCits(location)

/** One phase of a traffic signal: its movement, its light and the seconds it has left. */
class KNCits_TrafSignalSpat(val type: KNCitsTrafSignalSpatType, val state: KNCitsTrafSignalSpatState, val remainTime: Int)

/** A traffic signal ahead with its current phases. */
class KNCits_TrafSignal(location: KNLocation, val spats: List<KNCits_TrafSignalSpat>?) : KNCits(location)
