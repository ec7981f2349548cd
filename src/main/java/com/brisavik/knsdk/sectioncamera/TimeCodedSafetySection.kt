/*
 * Represents a safety section of kind 6 whose limit depends on the weekday and time of day.
 * Property initialisers run top to bottom, so the bytes read are the base value, the entry count,
 * and then that many RuleGroups, each reading its own items. resolveTimeLimit starts from the base
 * value and replaces it with the value of any group that has an item matching today's day flag and
 * the current time.
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.util.IndexedIntPoint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class TimeCodedSafetySection(
    id: Int,
    timestamp: Long,
    distance: Int,
    aPos: IndexedIntPoint,
    br: ByteReader
) : SafetyData(id, timestamp, distance, aPos) {
    val reader: ByteReader = br
    val baseValue:Int = br.readNumber()
    val entryCount:Int = br.readByte()
    /**
     * A count of zero or less gives null, not an empty list.
     */
    val entries:ArrayList<RuleGroup>? = if(entryCount > 0)
        arrayListOf<RuleGroup>().also { for (i in 0..entryCount - 1) {
            it.add(RuleGroup(reader))
        }}; else null

    override fun getKind() : Int {return 6}

    /**
     * Later matches overwrite earlier ones, so the last matching group wins. The window end is
     * exclusive: 0700 to 0900 matches at 0815 but not at 0900.
     */
    fun resolveTimeLimit(): Int {
        // 현재시각 및 요일 이용하여 조건에 맞는 값 확인
        var aLimitSpeed = baseValue;

        do {

            if (entries == null) break;
            if (entryCount <= 0) break;

            for (i in 0..entryCount - 1) {
                val aSubCount = entries[i].count;
                for (j in 0..aSubCount - 1) {
                    val aSubItems = entries[i].items;
                    val aSubOne = aSubItems?.get(j);
                    if (aSubOne == null) continue;
                    val aStartTime = (aSubOne.startHour() * 100) + aSubOne.startMinute();
                    val aEndTime = (aSubOne.endHour() * 100) + aSubOne.endMinute();

                    val aConfiguration = KNSDK.configuration;
                    val aDayOfWeek = aConfiguration?.dayOfWeek()
                    // The current time becomes HHmm digits, e.g. 08:05 gives 805, which is the
                    // same hour*100+minute form used for the start and end times.
                    val aDateFormat = SimpleDateFormat("HHmm", Locale.getDefault()).format(
                        Calendar.getInstance().time
                    )

                    val aCurrentTime = aDateFormat.toInt()


                    KNLog(msg="현재 시간 - " + aCurrentTime + ", 규제시간 " + aStartTime + " ~ " + aEndTime);

                    val aTempArray = aSubOne.dayFlags();
                    // KNSDK.configuration must be set, because the !! on the day index throws on
                    // null.
                    if (aTempArray[aDayOfWeek!!] != 1.toByte()) {
                        KNLog(msg="요일 조건 매칭, 현재요일("+aDayOfWeek+") != " + (aSubOne.dayFlags()[aDayOfWeek]));
                        continue
                    }
                    KNLog(msg="요일 조건 매칭")

                    if ((aStartTime <= aCurrentTime) && (aCurrentTime < aEndTime)) {
                        KNLog(msg="시간 조건 매칭")

                        aLimitSpeed = entries[i].value;
                        continue
                    }
                    KNLog(msg="시간 조건 실패")
                }
            }
        } while (false)
        return aLimitSpeed;
    }
}
