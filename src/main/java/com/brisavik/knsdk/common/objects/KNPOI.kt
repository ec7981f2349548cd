package com.brisavik.knsdk.common.objects

import com.brisavik.knsdk.common.util.IntPoint

/** A place a trip goes to or through: its name, its KATEC position and its address. */
/** indoorInfo: the floor of a goal inside a building's parking lot; null for a goal outdoors. */
data class KNPOI(val name: String, val pos: IntPoint, val address: String? = null, val indoorInfo: Int? = null)
