/*
 * Formats navigation values for display: the arrival clock time, region names, durations,
 * distances, weights, costs and remaining figures, mostly through FormatUtils.format with the
 * default locale and Korean unit text. It also maps route guidance codes to image indices. Each
 * function stands alone and shares no state. The distance helpers split values at 1000 and 10000,
 * so they show whole meters, kilometers with one truncated decimal, or whole kilometers.
 */
package com.brisavik.knsdk.ui.utils

import com.brisavik.knsdk.KNRGCode
import com.brisavik.knsdk.popupinfo.FormatUtils
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Adds remainTime seconds to the current time and returns the caller's am or pm label with a
 * zero-padded 12-hour time; at 23:50 with 1200 seconds the clock reaches 00:10, HOUR_OF_DAY 0
 * picks am, and the result is (am, "12:10").
 */
fun getArrivalTime(remainTime: Int, am : String, pm : String): Pair<String, String> {
    val cal = Calendar.getInstance(Locale.getDefault())
    cal.timeInMillis += (remainTime * 1000)
    val ampm = if (cal.get(Calendar.HOUR_OF_DAY) < 12) am else pm
    // Noon is also HOUR 0, so 12:30 comes out as (pm, "12:30").
    val hour = cal.get(Calendar.HOUR).run { if (this == 0) 12 else this }
    val minute = cal.get(Calendar.MINUTE)
    return Pair(ampm, String.format(Locale.getDefault(), "%02d:%02d", hour, minute))
}

/**
 * Joins the non-empty parts in sido, sigungu, dong order with single spaces, and returns null only
 * when all three are null or empty; for example ("A", "", "C") gives "A C".
 */
fun getAddressWithReverseGeocodeResult(sido : String?, sigungu : String?, dong : String?): String? {
    val f_sido = sido.isNullOrEmpty().not()
    val f_sigungu = sigungu.isNullOrEmpty().not()
    val f_dong = dong.isNullOrEmpty().not()
    return when(f_sido) {
        true -> {
            when(f_sigungu) {
                true -> {
                    when(f_dong) {
                        true -> "$sido $sigungu $dong"
                        false -> "$sido $sigungu"
                    }
                }
                false -> {
                    when(f_dong) {
                        true -> "$sido $dong"
                        false -> "$sido"
                    }
                }
            }
        }
        false -> {
            when(f_sigungu) {
                true -> {
                    when(f_dong) {
                        true -> "$sigungu $dong"
                        false -> "$sigungu"
                    }
                }
                false -> {
                    when(f_dong) {
                        true -> "$dong"
                        false -> null
                    }
                }
            }
        }
    }?.run { this }
}

/**
 * Input is seconds: under 60 is shown as seconds, 60 through 3600 as minutes and seconds, and
 * anything above as hours and minutes with the leftover seconds dropped; 3600 lands in the middle
 * branch as "60분 0초", while 3725 gives "1시간 2분".
 */
fun getKNTimeStrWithSecond(aTime : Int): String {
    val sec = aTime % 60
    return when {
        aTime < 60 -> "${aTime}초"
        aTime in 60..3600 -> "${aTime / 60}분 ${sec}초"
        else -> {
            val min = aTime / 60
            val hour = min / 60
            val minSec = min % 60
            "${hour}시간 ${minSec}분"
        }
    }
}

/**
 * Grouping separators follow the default locale's number format.
 */
fun getKNNumToStr(aNum : Int): String {
    return NumberFormat.getNumberInstance(Locale.getDefault()).format(aNum)
}

/**
 * Picks the unit by size: under 1000 gives whole meters, under 10000 gives kilometers with the
 * second decimal cut off rather than rounded (2350 gives "2.3 km" and 9999 gives "9.9 km"), and
 * from 10000 up gives whole kilometers (15999 gives "15 km").
 */
fun getKNDistStr(aDist : Int): String {
    return when {
        aDist < 1000 -> {
            FormatUtils.format(arrayOf<Any>(aDist), 1, Locale.getDefault(), "%d m", "format(...)")
        }
        aDist < 10000 -> {
            FormatUtils.format(arrayOf<Any>(aDist / 1000, (aDist / 100) % 10), 2, Locale.getDefault(), "%d.%d km", "format(...)")
        }
        else -> {
            FormatUtils.format(arrayOf<Any>(aDist / 1000), 1, Locale.getDefault(), "%d km", "format(...)")
        }
    }
}

/**
 * Uses the same thresholds and truncation as getKNDistStr but puts no space before the unit, so
 * 2350 gives "2.3km".
 */
fun getKNDistStrNotSpacing(aDist : Int): String {
    return when {
        aDist < 1000 -> {
            FormatUtils.format(arrayOf<Any>(aDist), 1, Locale.getDefault(), "%dm", "format(...)")
        }
        aDist < 10000 -> {
            FormatUtils.format(arrayOf<Any>(aDist / 1000, (aDist / 100) % 10), 2, Locale.getDefault(), "%d.%dkm", "format(...)")
        }
        else -> {
            FormatUtils.format(arrayOf<Any>(aDist / 1000), 1, Locale.getDefault(), "%dkm", "format(...)")
        }
    }
}

/**
 * Takes seconds and drops any remainder below a minute, so anything under 60 seconds gets the
 * under-one-minute text and 3725 seconds becomes "1시간 2분".
 */
fun getKNTimeStrInSecond(aTime: Int): String {
    val min = aTime / 60
    return when {
        min == 0 -> {
            FormatUtils.format(arrayOf<Any>(), 0, Locale.getDefault(), "1분 미만", "format(...)")
        }
        min < 60 -> {
            FormatUtils.format(arrayOf<Any>(min), 1, Locale.getDefault(), "%d분", "format(...)")
        }
        else -> {
            FormatUtils.format(arrayOf<Any>(min / 60, min % 60), 2, Locale.getDefault(), "%d시간 %d분", "format(...)")
        }
    }
}

/**
 * Unlike getKNTimeStrInSecond, this takes minutes; only exactly 0 gets the under-one-minute text,
 * and 125 becomes "2시간 5분".
 */
fun getKNTimeStr(aTime : Int): String {
    return when {
        aTime == 0 -> {
            FormatUtils.format(arrayOf<Any>(), 0, Locale.getDefault(), "1분 미만", "format(...)")
        }
        aTime < 60 -> {
            FormatUtils.format(arrayOf<Any>(aTime), 1, Locale.getDefault(), "%d분", "format(...)")
        }
        else -> {
            FormatUtils.format(arrayOf<Any>(aTime / 60, aTime % 60), 2, Locale.getDefault(), "%d시간 %d분", "format(...)")
        }
    }
}

/**
 * Shows aNum divided by 100 with one truncated decimal and leaves out a zero decimal: 1250 gives
 * ("12.5", "m") and 1203 gives ("12", "m").
 */
fun getMeterToStr(aNum : Int): Pair<String, String> {
    val num1 = aNum / 100
    val num2 = (aNum / 10) % 10
    val str =  if (num2 == 0) {
        FormatUtils.format(arrayOf(num1), 1, Locale.getDefault(), "%d", "format(...)")
    } else {
        FormatUtils.format(arrayOf(num1, num2), 2, Locale.getDefault(), "%d.%d", "format(...)")
    }
    return Pair(str, "m")
}

/**
 * Shows aNum divided by 10, using its last digit as the decimal and leaving out a zero decimal: 35
 * gives ("3.5", "t") and 30 gives ("3", "t").
 */
fun getTonToStr(aNum : Int): Pair<String, String> {

    val num1 = aNum / 10
    val num2 = aNum % 10

    val str = if (num2 == 0) {
        FormatUtils.format(arrayOf(num1), 1, Locale.getDefault(), "%d", "format(...)")
    } else {
        FormatUtils.format(arrayOf(num1, num2), 2, Locale.getDefault(), "%d.%d", "format(...)")
    }

    return Pair(str, "t")
}

/**
 * Below 1000 the plain amount is printed; otherwise the last three digits are split off,
 * zero-padded, after a single comma, so 12005 gives "12,005원".
 */
fun getKNCostStr(aCost : Int): String {
    return if (aCost < 1000) {
        FormatUtils.format(arrayOf<Any>(aCost), 1, Locale.getDefault(), "%d원", "format(...)")
    } else {
        FormatUtils.format(arrayOf<Any>(aCost / 1000, aCost % 1000), 2, Locale.getDefault(), "%d,%03d원", "format(...)")
    }
}

/**
 * Returns the number and the unit separately, with the same thresholds and truncation as
 * getKNDistStr; 2350 gives ("2.3", "km") and 12000 gives ("12", "km").
 */
fun getRemainDist(remainDist: Int): Pair<String, String> {
    return Pair(when {
        remainDist < 1000 -> FormatUtils.format(arrayOf(remainDist), 1, Locale.getDefault(), "%d", "format(...)")
        remainDist in 1000..9999 -> FormatUtils.format(arrayOf(remainDist / 1000, (remainDist / 100) % 10), 2, Locale.getDefault(), "%d.%d", "format(...)")
        else -> FormatUtils.format(arrayOf(remainDist / 1000), 1, Locale.getDefault(), "%d", "format(...)")
    }, if (remainDist < 1000) "m" else "km")
}

/**
 * Converts seconds to a zero-padded hours:minutes string, dropping leftover seconds and not
 * wrapping at 24 hours: 3725 gives "01:02" and 90000 gives "25:00".
 */
fun getRemainTime(remainTime: Int): String {
    val aTime = remainTime / 60
    val hour = aTime / 60
    val minute = aTime % 60
    return FormatUtils.format(arrayOf<Any>(hour, minute), 2, Locale.getDefault(), "%02d:%02d", "format(...)")
}

/**
 * Maps a route guidance code to an image index, and several codes can share one index. Codes that
 * are not listed fall back by numeric value: those at or above the via code get 52, and all lower
 * ones get -1.
 */
fun getRgImgIdxWithRgCode(aCode: KNRGCode): Int {
    return when (aCode) {
        KNRGCode.KNRGCode_Straight, KNRGCode.KNRGCode_Direction_12 -> 1 // 직진
        KNRGCode.KNRGCode_LeftTurn, KNRGCode.KNRGCode_Direction_9 -> 2 // 좌회전
        KNRGCode.KNRGCode_RightTurn, KNRGCode.KNRGCode_Direction_3 -> 3 // 우회전
        KNRGCode.KNRGCode_Direction_10, KNRGCode.KNRGCode_Direction_11 -> 4 // 좌측방향
        KNRGCode.KNRGCode_Direction_1, KNRGCode.KNRGCode_Direction_2 -> 5 // 우측방향
        KNRGCode.KNRGCode_Direction_7, KNRGCode.KNRGCode_Direction_8 -> 6 // 좌측후방
        KNRGCode.KNRGCode_Direction_4, KNRGCode.KNRGCode_Direction_5 -> 7 // 우측후방
        KNRGCode.KNRGCode_UTurn, KNRGCode.KNRGCode_Direction_6 -> 8 // 유턴
        KNRGCode.KNRGCode_LeftDirection -> 9 // 좌측방향
        KNRGCode.KNRGCode_RightDirection -> 10 // 우측방향
        KNRGCode.KNRGCode_RotaryDirection_12, KNRGCode.KNRGCode_RoundaboutDirection_12 -> 11 // 진입후직진
        KNRGCode.KNRGCode_RotaryDirection_9, KNRGCode.KNRGCode_RoundaboutDirection_9 -> 12 // 진입후좌회전
        KNRGCode.KNRGCode_RotaryDirection_3, KNRGCode.KNRGCode_RoundaboutDirection_3 -> 13 // 진입후우회전
        // Rotary and roundabout codes with the same direction numbers share each of these indices.
        KNRGCode.KNRGCode_RotaryDirection_10, KNRGCode.KNRGCode_RotaryDirection_11,
        KNRGCode.KNRGCode_RoundaboutDirection_10, KNRGCode.KNRGCode_RoundaboutDirection_11 -> 14 // 진입후좌측방향
        KNRGCode.KNRGCode_RotaryDirection_1, KNRGCode.KNRGCode_RotaryDirection_2,
        KNRGCode.KNRGCode_RoundaboutDirection_1, KNRGCode.KNRGCode_RoundaboutDirection_2 -> 15 // 진입후우측방향
        KNRGCode.KNRGCode_RotaryDirection_7, KNRGCode.KNRGCode_RotaryDirection_8,
        KNRGCode.KNRGCode_RoundaboutDirection_7, KNRGCode.KNRGCode_RoundaboutDirection_8 -> 16 // 진입후좌측후방
        KNRGCode.KNRGCode_RotaryDirection_4, KNRGCode.KNRGCode_RotaryDirection_5,
        KNRGCode.KNRGCode_RoundaboutDirection_4, KNRGCode.KNRGCode_RoundaboutDirection_5 -> 17 // 진입후우측후방
        KNRGCode.KNRGCode_RotaryDirection_6, KNRGCode.KNRGCode_RoundaboutDirection_6 -> 18 // 진입후유턴
        KNRGCode.KNRGCode_OverPath -> 19 // 육교
        KNRGCode.KNRGCode_OverPathSide -> 20 // 육교
        KNRGCode.KNRGCode_UnderPath -> 21 // 지하보도
        KNRGCode.KNRGCode_UnderPathSide -> 22 // 지하보도
        KNRGCode.KNRGCode_LeftStraight -> 24 // 왼쪽길
        KNRGCode.KNRGCode_RightStraight -> 25 // 오른쪽길
        KNRGCode.KNRGCode_JoinAfterBranch -> 26 // 연결로후병합
        KNRGCode.KNRGCode_InCityway -> 30 // 일반도로
        KNRGCode.KNRGCode_LeftInCityway -> 31 // 일반도로
        KNRGCode.KNRGCode_RightInCityway -> 32 // 일반도로
        KNRGCode.KNRGCode_OutCityway -> 33 // 일반도로
        KNRGCode.KNRGCode_LeftOutCityway -> 34 // 일반도로
        KNRGCode.KNRGCode_RightOutCityway -> 35 // 일반도로
        KNRGCode.KNRGCode_InHighway -> 40 // 고속도로 본선
        KNRGCode.KNRGCode_LeftInHighway -> 41 // 고속도로 본선
        KNRGCode.KNRGCode_RightInHighway -> 42 // 고속도로 본선
        KNRGCode.KNRGCode_OutHighway -> 43 // 고속도로 연결로
        KNRGCode.KNRGCode_LeftOutHighway -> 44 // 고속도로 연결로
        KNRGCode.KNRGCode_RightOutHighway -> 45 // 고속도로 연결로
        KNRGCode.KNRGCode_ChangeLeftHighway -> 46 // 고속도로 본선합류
        KNRGCode.KNRGCode_ChangeRightHighway -> 47 // 고속도로 본선합류
        KNRGCode.KNRGCode_Tollgate -> 48 // 톨게이트
        KNRGCode.KNRGCode_NonstopTollgate -> 49 // 무인고속징수
        KNRGCode.KNRGCode_Start -> 50 // 출발지
        KNRGCode.KNRGCode_Goal -> 51 // 목적지
        KNRGCode.KNRGCode_InFerry -> 53 // 페리/카훼리
        KNRGCode.KNRGCode_OutFerry -> 54 // 페리/카훼리
        KNRGCode.KNRGCode_UnprotectedLeftTurn -> 63 // 비보호좌회전
        KNRGCode.KNRGCode_Tunnel -> 64 // 터널
        KNRGCode.KNRGCode_TunnelSide -> 65 // 터널
        KNRGCode.KNRGCode_LeftTunnel -> 66 // 터널
        KNRGCode.KNRGCode_LeftTunnelSide -> 67 // 터널
        KNRGCode.KNRGCode_RightTunnel -> 68 // 터널
        KNRGCode.KNRGCode_RightTunnelSide -> 69 // 터널
        KNRGCode.KNRGCode_LeftOverPath -> 87
        KNRGCode.KNRGCode_LeftOverPathSide -> 88
        KNRGCode.KNRGCode_RightOverPath -> 89
        KNRGCode.KNRGCode_RightOverPathSide -> 90
        KNRGCode.KNRGCode_LeftUnderPath -> 91
        KNRGCode.KNRGCode_LeftUnderPathSide -> 92
        KNRGCode.KNRGCode_RightUnderPath -> 93
        KNRGCode.KNRGCode_RightUnderPathSide -> 94
        // 실내 가이드 Icon
        KNRGCode.KNRGCode_IndoorExit, KNRGCode.KNRGCode_IndoorToAdjacentParkingLot -> 10001 // 실내 나가기
        KNRGCode.KNRGCode_IndoorToUpFloor -> 10002 // 상행 표지판
        KNRGCode.KNRGCode_IndoorToDownFloor -> 10003 // 하행 표지판
        KNRGCode.KNRGCode_IndoorEnterance, KNRGCode.KNRGCode_IndoorFromAdjacentParkingLot -> 10004 // 실내 들어가기
        else -> {
            // 경유지 코드 이상은 경유지 아이콘
            if (aCode.value >= KNRGCode.KNRGCode_Via.value) {
                52
            } else {
                -1
            }
        }
    }
}

/**
 * Rounds to the nearest multiple of 10 with halves going up: 1234 gives 1230 and 1235 gives 1240.
 */
fun roundOfDist(aDist: Int) = (aDist + 5) / 10 * 10
