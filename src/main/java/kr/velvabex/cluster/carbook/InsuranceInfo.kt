/*
 * Holds a car's insurance details as a serializable value and works out how many days remain until
 * renewal from its stored ISO date text.
 */
package kr.velvabex.cluster.carbook

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

@Serializable
data class InsuranceInfo(
    val insurer: String = "",
    val policyNote: String = "",
    /** 갱신 만기일 ISO `yyyy-MM-dd`. 미입력이면 빈 문자열. */
    val renewalDateIso: String = "",
    val annualPremiumWon: Long = 0L,
    /** 1km 단위 추가요금(원). */
    val perKmFeeWon: Int = 0,
) {
    /** 갱신까지 남은 일수 (오늘 기준). 미입력/파싱 실패면 null. */
    fun daysUntilRenewal(today: LocalDate = LocalDate.now()): Int? {
        if (renewalDateIso.isBlank()) return null
        // A malformed date makes the parse throw, and runCatching turns that into null.
        return runCatching {
            // A renewal date already past gives a negative count.
            ChronoUnit.DAYS.between(today, LocalDate.parse(renewalDateIso.trim())).toInt()
        }.getOrNull()
    }
}
