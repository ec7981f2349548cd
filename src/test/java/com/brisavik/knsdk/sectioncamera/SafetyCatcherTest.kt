/*
 * Feeds a SafetyCatcher a straight northbound drive past one section camera and checks the state
 * it returns for each GPS fix. Each update call is one fix, and the catcher keeps state between
 * calls, so the fixes must arrive in driving order.
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IndexedIntPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knsafetyguidance.KNSCSafetyState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class SafetyCatcherTest {

    @Test
    fun carDrivingThroughASectionCameraIsCaughtThenLeavesIt() {
        // A section start camera at (1000, 1000) watching northbound traffic (heading 0), limit 80.
        val body = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort(80).put(1).put(0).array()
        val camera = SegmentGuidance(7, 100L, 93, IndexedIntPoint(0, IntPoint(1000, 1000)), ByteReader(body))
        val catcher = SafetyCatcher(camera)

        // 36 fixes, 20 m apart, from 300 m south of the camera to 400 m north of it.
        val states = (700..1400 step 20).map { y ->
            catcher.update(KNGPSData().apply {
                valid = true
                pos = DoublePoint(1000.0, y.toDouble())
                angle = 0
                speed = 60
            })
        }

        assertEquals(KNSCSafetyState.KNSCSafetyState_OutOfSight, states.first())
        // indexOf gives -1 when a state never appears, and that makes the range check below fail.
        val ready = states.indexOf(KNSCSafetyState.KNSCSafetyState_ReadyToCatch)
        val caught = states.indexOf(KNSCSafetyState.KNSCSafetyState_Catched)
        // Ready on the approach, caught once past the camera, then out of sight again.
        assertEquals(true, ready in 1 until caught)
        // Index to northing: index 16, for example, is 700 + 16 × 20 = 1020, which is 20 m past
        // the camera.
        assertEquals(true, (700 + caught * 20) > 1000)
        assertEquals(KNSCSafetyState.KNSCSafetyState_OutOfSight, states.last())
    }
}
