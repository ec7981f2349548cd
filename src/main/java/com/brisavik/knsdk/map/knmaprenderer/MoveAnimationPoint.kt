package com.brisavik.knsdk.map.knmaprenderer

import com.brisavik.knsdk.common.util.FloatPoint

/** Told the position of a moving object (the user location) on each drawn frame. */
interface MoveAnimationPoint {
    fun onMove(position: FloatPoint, id: Int)
}
