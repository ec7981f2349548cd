/*
 * Holds one charging operator's tariff as a serializable data class, with ultraFastWon and
 * midFastWon defaulting to fastWon. effectiveUnitPrice returns a won-per-kWh price by trying
 * custom input, then subscription, then the power-based table.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * CPO(충전사업자)별 사용자 요금 설정.
 *
 * 충전 유형과 충전기 출력에 따라 적용할 원/kWh 단가를 [effectiveUnitPrice] 로 돌려준다.
 */
@Serializable
data class CpoTariffConfig(
    /** CPO 코드. */
    val code: String,
    /** 표시용 이름. */
    val name: String,
    /** 이 요금 설정과 연결되는 CPO 키워드 목록. */
    val keywords: List<String> = emptyList(),
    /** 50kW 이상 180kW 미만 급속 기준 원/kWh. */
    val fastWon: Int,
    /** 180kW 이상 급속 단가. 기본값은 [fastWon]. */
    val ultraFastWon: Int = fastWon,
    /** 50kW 미만 중속 단가. 기본값은 [fastWon]. */
    val midFastWon: Int = fastWon,
    /** 완속 / 생활충전(AC) 기준 원/kWh. */
    val slowWon: Int = 270,
    /** 구독 요금제 이름(예: "베이직"). */
    val subscriptionName: String = "",
    /** 구독 요금제 적용 시 급속 단가. null 이면 출력별 일반 단가 사용. */
    val subscriptionFastWon: Int? = null,
    /** 구독 요금제 적용 시 완속 단가. null 이면 일반 slowWon 사용. */
    val subscriptionSlowWon: Int? = null,
    /** 월 정기요금(원). */
    val monthlyFeeWon: Int = 0,
    /** 구독제 요금제 적용 토글. false 면 일반 요금. */
    val subscribed: Boolean = false,
    /** 사용자 자유 입력 단가 (null 이면 위 표 기반 자동). 단가표 안 맞을 때 직접 입력. */
    val customFastWon: Int? = null,
    val customSlowWon: Int? = null,
) {
    /**
     * 주어진 chargeType + kW 기준 사용자 설정 단가. 우선순위:
     *  1. customFast/customSlow (사용자 직접 입력)
     *  2. subscribed 면 구독 단가
     *  3. 일반 단가 (급속은 kW 별 분기, 완속은 slowWon)
     */
    fun effectiveUnitPrice(chargeType: ChargeType, maxPowerKw: Int?): Int {
        // Only AC_SLOW, HOME and WORK count as slow; every other type takes the fast path.
        val isSlow = chargeType == ChargeType.AC_SLOW ||
            chargeType == ChargeType.HOME ||
            chargeType == ChargeType.WORK
        if (isSlow) {
            // Subscription pricing applies only when subscribed is true and subscriptionSlowWon is
            // set; otherwise slowWon is used.
            return customSlowWon ?: (if (subscribed) subscriptionSlowWon else null) ?: slowWon
        }
        // DC fast/urgent — custom 최우선
        customFastWon?.let { return it }
        if (subscribed && subscriptionFastWon != null) return subscriptionFastWon
        // An unknown output is treated as 100 kW, which yields fastWon.
        val k = maxPowerKw ?: 100
        return when {
            // Lower bounds are inclusive: 180 kW gives ultraFastWon, 50 gives fastWon, 49 gives
            // midFastWon.
            k >= 180 -> ultraFastWon
            k >= 50 -> fastWon
            else -> midFastWon // 50kW 미만 = 중속
        }
    }
}
