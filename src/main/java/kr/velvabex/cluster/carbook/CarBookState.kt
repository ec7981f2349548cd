/*
 * Holds a vehicle's whole car-book record set as one immutable, serializable value and builds a
 * cost summary for a calendar month. Lists of charging sessions, expenses, consumables and
 * maintenance sit beside settings such as unit prices, per-operator tariffs, payment methods,
 * notification-matching keywords and sets of deleted IDs. The companion supplies the default lists
 * that the constructor falls back to. monthSummary reads the charging records, expenses and the
 * insurance per-km fee, and combines them with a distance that the caller passes in.
 */
package kr.velvabex.cluster.carbook

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * Every property has a default, so an empty constructor call gives a usable state, and
 * kotlinx.serialization fills in any field missing from the encoded data. The class is a data
 * class with only val properties, so any change produces a new instance through copy.
 */
@Serializable
data class CarBookState(
    val chargingRecords: List<ChargingRecord> = emptyList(),
    val expenses: List<ExpenseRecord> = emptyList(),
    val consumables: List<ConsumableItem> = defaultTeslaConsumables(),
    val maintenanceRecords: List<MaintenanceRecord> = emptyList(),
    val insurance: InsuranceInfo = InsuranceInfo(),
    // 월 고정비용
    val monthlyFixedExpenses: List<MonthlyFixedExpense> = emptyList(),
    val appliedMonthlyKeys: Set<String> = emptySet(),
    val unitPrices: ChargingUnitPrices = ChargingUnitPrices(),
    // CPO 사업자별 단가
    val cpoTariffs: List<CpoTariffConfig> = defaultCpoTariffs(),
    // 즐겨찾는 충전기
    val favoriteChargers: List<FavoriteCharger> = emptyList(),
    // 결제 알림 자동 수집 활성화 여부
    val autoPaymentCaptureEnabled: Boolean = true,
    val paymentNotificationPackages: Set<String> = emptySet(),
    // 단가 갱신 시점
    val tariffsUpdatedAt: String = "",
    val tariffsSource: String = "builtin_2026",
    // 구글 백업 메타
    val googleBackup: GoogleBackupMeta = GoogleBackupMeta(),

    // 현재 주행거리 (km, null = 미설정)
    val currentOdometerKm: Int? = null,
    // BLE 자동 인식 앵커
    val bleAnchor: BleAutoAnchor = BleAutoAnchor(),

    // 사용자 정의 지출 분류
    val customCategories: List<CustomExpenseCategory> = emptyList(),
    // 결제수단 목록
    val paymentMethods: List<PaymentMethodItem> = defaultPaymentMethods(),
    // 네이버페이 결제 알림에서 충전 결제를 매칭하기 위한 키워드
    val naverPayMatchKeywords: List<String> = defaultNaverPayMatchKeywords(),

    // 삭제된 기록 ID
    val deletedRecordIds: Set<Long> = emptySet(),
    // 삭제된 소모품 항목 ID
    val deletedConsumableIds: Set<String> = emptySet(),
) {
    /**
     * Each factory builds a new list on every call, and the constructor uses them as defaults for
     * consumables, tariffs, payment methods and matching keywords.
     */
    companion object {
        fun defaultNaverPayMatchKeywords(): List<String> = listOf(
            "\uCC44\uBE44",                          // 채비
            "\uD658\uACBD\uBD80",                    // 환경부
            "\uD55C\uAD6D\uC804\uAE30\uCC28",        // 한국전기차
            "\uC5D0\uBC84\uC628",                    // 에버온
            "\uC77C\uB809\uB9C1\uD06C",              // 일렉링크
            "\uD50C\uB7EC\uADF8\uB9C1\uD06C",        // 플러그링크
            "\uC774\uBE0C\uC774\uC2DC\uC2A4",        // 이브이시스
            "\uCC28\uC9C0\uBE44",                    // 차지비
            "\uD14C\uC2AC\uB77C",                    // 테슬라
            "\uC288\uD37C\uCC28\uC800",              // 슈퍼차저
        )

        /**
         * The group value is repeated across entries so that methods with the same group can be
         * shown together. The id values all start with pm_ and must stay unique to tell the
         * entries apart.
         */
        fun defaultPaymentMethods(): List<PaymentMethodItem> = listOf(
            PaymentMethodItem(id = "pm_cash",          group = "현금",     name = "현금"),
            PaymentMethodItem(id = "pm_tesla",         group = "전기차 충전카드",  name = "테슬라 자동결제"),
            PaymentMethodItem(id = "pm_mev",           group = "전기차 충전카드",  name = "환경부 충전카드"),
            PaymentMethodItem(id = "pm_chaevi",        group = "전기차 충전카드",  name = "채비 / SK일렉링크"),
            PaymentMethodItem(id = "pm_hipass",        group = "카드",   name = "하이패스 카드"),
            PaymentMethodItem(id = "pm_personal_card", group = "카드",   name = "개인 신용·체크카드"),
            PaymentMethodItem(id = "pm_corp_card",     group = "카드",   name = "법인·사업자 카드"),
            PaymentMethodItem(id = "pm_pay",           group = "간편결제", name = "삼성페이 / 네이버페이 / 카카오페이"),
        )

        // 국내 CPO 사업자별 기본 단가
        fun defaultCpoTariffs(): List<CpoTariffConfig> = listOf(
            CpoTariffConfig(
                code = "SK", name = "SK일렉링크",
                keywords = listOf("일렉링크", "SK일렉링크", "에스에스차저", "SS차저", "ELECTLINK"),
                midFastWon = 385, fastWon = 410, ultraFastWon = 365,
                slowWon = 279,
                subscriptionName = "럭키패스 / 마스터 구독",
                subscriptionFastWon = 259,
                monthlyFeeWon = 19900,
            ),
            CpoTariffConfig(
                code = "CHAEVI", name = "채비 (CHAEVI)",
                keywords = listOf("채비", "CHAEVI", "대영채비"),
                midFastWon = 395, fastWon = 420, ultraFastWon = 365,
                slowWon = 275,
                subscriptionName = "채비패스 (CHAEVI Pass)",
                subscriptionFastWon = 255,
                monthlyFeeWon = 9900,
            ),
            CpoTariffConfig(
                code = "EVSIS", name = "이브이시스 (EVSIS)",
                keywords = listOf("이브이시스", "EVSIS", "롯데"),
                midFastWon = 365, fastWon = 385, ultraFastWon = 345,
                slowWon = 270,
                subscriptionName = "EVSIS PASS",
                subscriptionFastWon = 235,
                monthlyFeeWon = 9900,
            ),
            CpoTariffConfig(
                code = "ME", name = "환경부 (공공)",
                keywords = listOf("환경부", "한국자동차환경협회", "공공충전"),
                midFastWon = 348, fastWon = 393, ultraFastWon = 326,
                slowWon = 295,
            ),
            CpoTariffConfig(
                code = "WATER", name = "워터 (WATER)",
                keywords = listOf("워터", "WATER", "브라이트에너지"),
                midFastWon = 350, fastWon = 350, ultraFastWon = 320,
                slowWon = 260,
            ),
            CpoTariffConfig(
                code = "EPIT", name = "현대 E-pit",
                keywords = listOf("E-pit", "이피트", "현대차", "현대자동차"),
                midFastWon = 360, fastWon = 390, ultraFastWon = 340,
                slowWon = 280,
                subscriptionName = "E-pit 프라임",
                subscriptionFastWon = 260,
            ),
            CpoTariffConfig(
                code = "GS", name = "GS차지비",
                keywords = listOf("차지비", "GS차지비", "CHARGEV"),
                midFastWon = 375, fastWon = 395, ultraFastWon = 350,
                slowWon = 275,
            ),
            CpoTariffConfig(
                code = "KEPCO", name = "한국전력 (KEPCO)",
                keywords = listOf("한국전력", "한전", "KEPCO"),
                midFastWon = 347, fastWon = 347, ultraFastWon = 324,
                slowWon = 265,
            ),
            CpoTariffConfig(
                code = "EVERON", name = "에버온 / 스타코프 / 파워큐브",
                keywords = listOf("에버온", "스타코프", "파워큐브", "플러그링크", "차지인", "클린일렉스"),
                midFastWon = 350, fastWon = 370, ultraFastWon = 330,
                slowWon = 265,
            ),
        )

        /**
         * Each item has a distance cycle and a month cycle. The id values are fixed strings that
         * deletedConsumableIds can refer to.
         */
        fun defaultTeslaConsumables(): List<ConsumableItem> = listOf(
            ConsumableItem(
                id = "cabin_filter",
                name = "에어컨 캐빈 필터",
                intervalKm = 20_000,
                intervalMonths = 12,
                memo = "테슬라 권장 1~2년 / 2만 km",
            ),
            ConsumableItem(
                id = "tire_rotation",
                name = "타이어 위치 교환",
                intervalKm = 10_000,
                intervalMonths = 6,
                memo = "편마모 방지 1만 km 권장",
            ),
            ConsumableItem(
                id = "wiper_blade",
                name = "와이퍼 블레이드",
                intervalKm = 15_000,
                intervalMonths = 12,
                memo = "우천 시 줄무늬 발생 시 교체",
            ),
            ConsumableItem(
                id = "brake_fluid",
                name = "브레이크액 점검",
                intervalKm = 40_000,
                intervalMonths = 24,
                memo = "수분 함량 2년마다 점검",
            ),
            ConsumableItem(
                id = "tire_replace",
                name = "타이어 교체 (4본)",
                intervalKm = 50_000,
                intervalMonths = 36,
                memo = "트레드 마모 한계선 점검",
            ),
            ConsumableItem(
                id = "hepa_filter",
                name = "HEPA 필터",
                intervalKm = 45_000,
                intervalMonths = 36,
                memo = "장착 모델 3년 권장",
            ),
        )
    }

    /**
     * Totals the month's charging energy, each spending category, a distance-based insurance
     * estimate and per-km figures. monthDistanceKm comes from the caller and is not taken from the
     * stored odometer. Months with no records give zero sums, and the ratios become null.
     */
    fun monthSummary(year: Int, month: Int, monthDistanceKm: Double): CarBookPeriodSummary {
        // Month boundaries follow the device's time zone, so the same timestamp can fall into a
        // different month on a device set to another zone.
        val zone = ZoneId.systemDefault()
        // Records flagged excludeFromBudget are removed before any sum. Charges are bucketed by
        // endedAtMs, so a session that crosses midnight into the first of a month counts in the
        // month it ended.
        val monthCharges = chargingRecords.filterNot { it.excludeFromBudget }.filter {
            val d = Instant.ofEpochMilli(it.endedAtMs).atZone(zone).toLocalDate()
            d.year == year && d.monthValue == month
        }
        // Expenses are bucketed by dateEpochMs with the same zone and exclusion rule.
        val monthExpenses = expenses.filterNot { it.excludeFromBudget }.filter {
            val d = Instant.ofEpochMilli(it.dateEpochMs).atZone(zone).toLocalDate()
            d.year == year && d.monthValue == month
        }

        val chargeKwh = monthCharges.sumOf { it.energyAddedKwh }
        // The congestion fee is added on top of costWon for every record, so a record's charge
        // cost is the sum of both.
        val chargeCostFromLog = monthCharges.sumOf { it.costWon + it.congestionFeeWon }

        // Charging expenses that carry a linkedRefId are left out, so only charging records and
        // unlinked charging expenses make up the charge total.
        val standaloneChargeCost = monthExpenses
            .filter { it.category == ExpenseCategory.CHARGING && it.linkedRefId == null }
            .sumOf { it.amountWon }
        val totalChargeCost = chargeCostFromLog + standaloneChargeCost

        val tollCost = monthExpenses.filter { it.category == ExpenseCategory.TOLL }.sumOf { it.amountWon }
        val parkingCost = monthExpenses.filter { it.category == ExpenseCategory.PARKING }.sumOf { it.amountWon }
        val maintCost = monthExpenses.filter { it.category == ExpenseCategory.MAINTENANCE }.sumOf { it.amountWon }
        // Every expense outside the four named categories lands here. This makes the four named
        // sums plus this one equal to all included expenses.
        val otherCost = monthExpenses
            .filter { it.category !in setOf(ExpenseCategory.CHARGING, ExpenseCategory.TOLL, ExpenseCategory.PARKING, ExpenseCategory.MAINTENANCE) }
            .sumOf { it.amountWon }

        // The estimate is the fee multiplied by the distance, rounded to whole won. For example, a
        // fee of 20 over 812.3 km gives 16246. A zero or negative fee or distance gives 0.
        val distanceInsurance = if (insurance.perKmFeeWon > 0 && monthDistanceKm > 0) {
            (insurance.perKmFeeWon * monthDistanceKm).roundToInt().toLong()
        } else 0L

        // The total adds the estimated distance insurance to the charging and expense categories.
        val totalCost = totalChargeCost + tollCost + parkingCost + maintCost + otherCost + distanceInsurance

        // Per-km figures need at least 1 km, which avoids dividing by zero or by tiny distances;
        // otherwise they are null. For example, 84000 won over 600 km gives 140.
        val chargingCostPerKm = if (monthDistanceKm >= 1.0) (totalChargeCost / monthDistanceKm).roundToInt() else null
        val totalCostPerKm = if (monthDistanceKm >= 1.0) (totalCost / monthDistanceKm).roundToInt() else null
        // Efficiency needs at least 1 kWh and 1 km and is rounded to one decimal. For example, 600
        // km over 95 kWh gives 6.3157..., then 63 after scaling and rounding, and finally 6.3.
        val avgEfficiency = if (chargeKwh >= 1.0 && monthDistanceKm >= 1.0)
            ((monthDistanceKm / chargeKwh) * 10.0).roundToInt() / 10.0 else null

        // Distance and energy are rounded to one decimal the same way. chargeCount counts every
        // included record in the month, even those that added no energy.
        return CarBookPeriodSummary(
            distanceKm = (monthDistanceKm * 10.0).roundToInt() / 10.0,
            totalChargeKwh = (chargeKwh * 10.0).roundToInt() / 10.0,
            chargeCount = monthCharges.size,
            totalChargeCostWon = totalChargeCost,
            tollCostWon = tollCost,
            parkingCostWon = parkingCost,
            maintenanceCostWon = maintCost,
            otherCostWon = otherCost,
            distanceInsuranceWon = distanceInsurance,
            totalCostWon = totalCost,
            chargingCostPerKmWon = chargingCostPerKm,
            totalCostPerKmWon = totalCostPerKm,
            avgEfficiencyKmPerKwh = avgEfficiency,
        )
    }
}
