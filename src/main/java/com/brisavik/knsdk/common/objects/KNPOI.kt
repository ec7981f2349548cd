package com.brisavik.knsdk.common.objects

import com.brisavik.knsdk.common.util.IntPoint

/** A place a trip goes to or through: its name, its KATEC position and its address. */
data class KNPOI(val name: String, val pos: IntPoint, val address: String? = null)
