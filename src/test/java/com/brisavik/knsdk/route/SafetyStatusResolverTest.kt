/*
 * Drives one section camera's resolver through falling remaining distances and checks the voice
 * announcement picked at each step, then the caught and released status. Both calls read the same
 * mutable remainDistance on resolver.section, so the test sets it before every call. The map runs
 * the calls in list order, which matters because the expected result at 1040 differs from the one
 * at 1050.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.common.knnetworklinkmanager.objects.KNNLSafetyVoiceStatus
import com.brisavik.knsdk.common.knnetworklinkmanager.objects.KNNLSafeyStatus
import com.brisavik.knsdk.common.util.IndexedIntPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.sectioncamera.SegmentGuidance
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class SafetyStatusResolverTest {

    @Test
    fun sectionCameraIsAnnouncedCaughtAndReleasedByRemainingDistance() {
        // Only 4 of the 8 bytes are written, and the leading short, 80, matches the limit passed
        // to the resolver.
        val body = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort(80).put(1).put(0).array()
        val camera = SegmentGuidance(7, 100L, 93, IndexedIntPoint(0, IntPoint(0, 0)), ByteReader(body))
        val resolver = SafetyStatusResolver(camera, 7, GeoPoint(0, 0), 80, 0, 2,
            KNNLSafeyStatus.KNNLSafeyStatus_Init, KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_None)

        // 1040 comes right after 1050 and is expected to give None, so the 1000 m announcement is
        // not made again inside that band.
        val voices = listOf(1200, 1050, 1040, 520, 320, 100, 0).map {
            resolver.section.remainDistance = it
            resolver.resolveVoiceStatus()
        }
        assertEquals(listOf(
            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_None,
            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_1000M,
            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_None,
            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_500M,
            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_300M,
            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Soon,
            KNNLSafetyVoiceStatus.KNNLSafetyVoiceStatus_Released), voices)

        resolver.section.remainDistance = 1050
        assertEquals(true, resolver.updateStatus(false))
        assertEquals(KNNLSafeyStatus.KNNLSafeyStatus_Catched, resolver.status)
        // A remainder below zero releases the section, and updateStatus then returns false.
        resolver.section.remainDistance = -5
        assertEquals(false, resolver.updateStatus(false))
        assertEquals(KNNLSafeyStatus.KNNLSafeyStatus_Released, resolver.status)
    }
}
