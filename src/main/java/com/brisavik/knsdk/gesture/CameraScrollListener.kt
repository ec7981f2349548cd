package com.brisavik.knsdk.gesture

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared with a running scroll (fling) animation: activeFlag false stops it between frames, and
 * pendingFlag marks a scroll whose end is still to be reported.
 */
class CameraScrollListener {
    val activeFlag = AtomicBoolean(true)
    val pendingFlag = AtomicBoolean(false)
}
