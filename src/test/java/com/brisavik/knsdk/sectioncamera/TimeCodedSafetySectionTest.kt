package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.util.IndexedIntPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.config.KNConfiguration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeCodedSafetySectionTest {

    /** A section with base limit 60 and one all-day rule group per (limit, day flags) pair. */
    private fun section(vararg groups: Pair<Int, ByteArray>): TimeCodedSafetySection {
        val buf = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(60).put(groups.size.toByte())
        for ((limit, days) in groups) {
            buf.putInt(limit).put(1)
            buf.put(0).put(0).put(24).put(0).put(days)
        }
        return TimeCodedSafetySection(1, 100L, 82, IndexedIntPoint(0, IntPoint(0, 0)), ByteReader(buf.array()))
    }

    @Test
    fun limitFollowsTheRuleOfTodayOnly() {
        KNSDK.configuration = KNConfiguration()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        val onlyToday = ByteArray(7) { if (it == today) 1 else 0 }
        val otherDays = ByteArray(7) { if (it == today) 0 else 1 }

        // A rule for today's weekday sets the limit; one for the other days leaves the base value.
        assertEquals(30, section(30 to onlyToday, 50 to otherDays).resolveTimeLimit())
        assertEquals(60, section(50 to otherDays).resolveTimeLimit())
    }
}
