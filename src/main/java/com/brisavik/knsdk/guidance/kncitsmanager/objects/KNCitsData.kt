package com.brisavik.knsdk.guidance.kncitsmanager.objects

import com.brisavik.knsdk.common.util.IntPoint

/** A CITS (connected road) item on the current route: where it lies on it and its data state. */
open class KNCitsData {
    var linkIdx: Int = -1
    var polyIdx: Int = -1
    var distFromS: Int = -1
    var pos: IntPoint = IntPoint()
    var state: KNCitsDataState = KNCitsDataState.KNCitsDataState_None
}
