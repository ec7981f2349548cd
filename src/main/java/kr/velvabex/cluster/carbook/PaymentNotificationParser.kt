/*
 * Turns a payment notification's title and text into a toll or charging record, or returns null.
 * parse joins the text, drops anything containing an ignore keyword, pulls a won amount through
 * AMOUNT_PATTERNS and rejects amounts outside 100 to 500,000. It then checks toll keywords first,
 * then the ordered CHARGING_OPERATORS table, then the generic charging keywords, and the first
 * match decides the kind and labels. PRESET_PAYMENT_APPS pairs app package names with display
 * names and categories, and parse never reads it.
 */
package kr.velvabex.cluster.carbook

import java.util.Locale

object PaymentNotificationParser {

    /**
     * postedTimeMs defaults to the current clock and is handed unchanged to whichever result is built.
     */
    fun parse(
        packageName: String,
        title: String?,
        text: String?,
        postedTimeMs: Long = System.currentTimeMillis()
    ): ParsedPaymentNotification? {
        // A null title or text is skipped; if both are null the joined string is empty and the
        // length check returns null.
        val raw = listOfNotNull(title, text).joinToString(" ").trim()
        // The shortest text an amount pattern accepts is three digits plus the won sign, which is
        // four characters.
        if (raw.length < 4) return null
        // Keyword lists hold lowercase forms, so matching uses lower, while amount and place
        // extraction read raw; Locale.ROOT keeps Latin folding independent of the device locale.
        val lower = raw.lowercase(Locale.ROOT)
        // An ignore keyword vetoes the whole notification, even one that also names a toll or a
        // charger.
        if (IGNORE_KEYWORDS.any { lower.contains(it) }) return null

        // For example, "15,000원" gives 15000 and passes the range check, while "1,200,000원" parses
        // but is rejected.
        val amount = extractAmountWon(raw) ?: return null
        if (amount !in 100L..500_000L) return null

        // Tolls are tested before charging, so text matching both kinds becomes a TOLL.
        if (TOLL_KEYWORDS.any { lower.contains(it) }) {
            // The place may come back empty, in which case summary and source use fixed labels.
            val place = extractTollPlace(raw)
            return ParsedPaymentNotification(
                kind = ParsedPaymentKind.TOLL,
                amountWon = amount,
                title = if (place.isNotBlank()) "하이패스 ($place)" else "하이패스 통행료",
                place = place.ifBlank { "하이패스" },
                operatorName = "하이패스",
                timestampMs = postedTimeMs
            )
        }

        // Operators are tried in list order and the first with a matching keyword wins; the
        // continue below only skips the current operator, so a later operator or a generic keyword
        // can still claim the notification.
        for ((op, keywords) in CHARGING_OPERATORS) {
            if (keywords.any { lower.contains(it) }) {
                // Only the first table entry yields SUPERCHARGER; every other operator is recorded
                // as DC_FAST.
                val isSc = op == "테슬라 슈퍼차저"
                // A large Tesla Korea payment without any charging keyword is not taken as a charge
                if (lower.contains("테슬라코리아") &&
                    !lower.contains("충전") &&
                    !lower.contains("슈퍼차저") &&
                    !lower.contains("supercharger") &&
                    amount >= 90_000L
                ) continue
                return ParsedPaymentNotification(
                    kind = ParsedPaymentKind.CHARGING,
                    amountWon = amount,
                    title = op,
                    place = op,
                    operatorName = op,
                    chargeType = if (isSc) ChargeType.SUPERCHARGER else ChargeType.DC_FAST,
                    timestampMs = postedTimeMs
                )
            }
        }

        // Generic keywords are the last fallback and always give DC_FAST.
        if (GENERIC_CHARGING_KEYWORDS.any { lower.contains(it) }) {
            val src = ""
            return ParsedPaymentNotification(
                kind = ParsedPaymentKind.CHARGING,
                amountWon = amount,
                title = "전기차 충전",
                place = "전기차 충전소",
                operatorName = src,
                chargeType = ChargeType.DC_FAST,
                timestampMs = postedTimeMs
            )
        }

        // A valid amount alone is not enough; without a toll or charging keyword nothing is
        // recorded.
        return null
    }

    /**
     * Patterns are tried in order, each taking only its first match in the text, so with two
     * amounts the earlier one wins; a value that is not positive or overflows Long moves on to the
     * next pattern.
     */
    private fun extractAmountWon(text: String): Long? {
        for (p in AMOUNT_PATTERNS) {
            val m = p.find(text) ?: continue
            val raw = m.groupValues[1].replace(",", "")
            val v = raw.toLongOrNull() ?: continue
            if (v > 0L) return v
        }
        return null
    }

    private fun extractTollPlace(text: String): String {
        // Finds the first run of two to ten letters or digits directly followed by a suffix such
        // as IC or JC, so "ABC12IC" yields the whole token.
        val match = Regex("""([가-힣A-Za-z0-9]{2,10}(?:TG|영업소|톨게이트|IC|JC|대교|터널))""").find(text)
        return match?.groupValues?.getOrNull(1)?.trim().orEmpty()
    }

    /**
     * The first pattern wants comma-grouped digits or three to seven plain digits before the won
     * sign, with spaces allowed between; the second wants a KRW or ₩ prefix, ignoring case.
     */
    private val AMOUNT_PATTERNS = listOf(
        Regex("""([0-9]{1,3}(?:,[0-9]{3})+|[0-9]{3,7})\s*원"""),
        Regex("""(?:KRW|₩)\s*([0-9]{1,3}(?:,[0-9]{3})+|[0-9]{3,7})""", RegexOption.IGNORE_CASE)
    )

    /**
     * Each entry holds a package name, a display name and one of two category labels.
     */
    val PRESET_PAYMENT_APPS = listOf(
        PaymentAppPreset("kr.co.samsungcard.mpocket", "삼성카드", "카드사/결제"),
        PaymentAppPreset("com.hyundaicard.appcard", "현대카드", "카드사/결제"),
        PaymentAppPreset("com.shcard.smartpay", "신한 SOL페이", "카드사/결제"),
        PaymentAppPreset("com.kbcard.cxh.appcard", "KB Pay", "카드사/결제"),
        PaymentAppPreset("com.lcacApp", "롯데카드 디지로카", "카드사/결제"),
        PaymentAppPreset("com.hanaskcard.paycla", "하나페이", "카드사/결제"),
        PaymentAppPreset("com.wooricard.smartapp", "우리WON카드", "카드사/결제"),
        PaymentAppPreset("nh.smart.card", "NH pay", "카드사/결제"),
        PaymentAppPreset("kvp.jjy.MispAndroid320", "BC 페이북", "카드사/결제"),
        PaymentAppPreset("com.samsung.android.spay", "삼성월렛 / 삼성페이", "카드사/결제"),
        PaymentAppPreset("com.naverfin.payapp", "네이버페이", "카드사/결제"),
        PaymentAppPreset("com.kakaopay.app", "카카오페이", "카드사/결제"),
        PaymentAppPreset("viva.republica.toss", "토스", "카드사/결제"),
        PaymentAppPreset("com.samsung.android.messaging", "삼성 문자 (카드 SMS)", "카드사/결제"),
        PaymentAppPreset("com.google.android.apps.messaging", "Google 메시지 (카드 SMS)", "카드사/결제"),
        PaymentAppPreset("com.teslamotors.tesla", "Tesla (슈퍼차저)", "충전사"),
        PaymentAppPreset("com.chaevi.app", "채비 (CHAEVI)", "충전사"),
        PaymentAppPreset("com.sscharger.app", "SK일렉링크 (구 에스에스차저)", "충전사"),
        PaymentAppPreset("com.electlink.app", "SK일렉링크", "충전사"),
        PaymentAppPreset("com.evsis.app", "이브이시스 (EVSIS)", "충전사"),
        PaymentAppPreset("kr.co.water.ev", "워터 (WATER)", "충전사"),
        PaymentAppPreset("com.hmc.epit", "현대 E-pit", "충전사"),
        PaymentAppPreset("com.chargev.app", "GS차지비", "충전사"),
        PaymentAppPreset("kr.co.everon.app", "에버온", "충전사"),
        PaymentAppPreset("com.pluglink.app", "플러그링크", "충전사"),
        PaymentAppPreset("com.softberry.evinfra", "EV Infra", "충전사")
    )

    private val IGNORE_KEYWORDS = listOf(
        "취소", "거절", "실패", "환불", "잔액부족", "한도초과", "인증번호", "광고", "이벤트"
    )

    private val TOLL_KEYWORDS = listOf(
        "하이패스", "hi-pass", "hipass", "한국도로공사", "고속도로통행", "통행료", "유료도로",
        "톨게이트", "민자고속", "서울고속도로", "인천대교", "신대구부산", "천안논산",
        "수도권서부", "제2서해안", "용인서울", "광명수원", "부산울산"
    )

    /**
     * Order matters because the first entry wins overlaps and its label must match the isSc
     * comparison; renaming it there alone stops SUPERCHARGER from ever being set.
     */
    private val CHARGING_OPERATORS = listOf(
        "테슬라 슈퍼차저" to listOf("supercharger", "슈퍼차저", "tesla charging", "테슬라 충전", "테슬라코리아"),
        "채비" to listOf("채비", "chaevi", "대영채비"),
        "SK일렉링크" to listOf("일렉링크", "electlink", "에스에스차저", "ss차저"),
        "이브이시스" to listOf("이브이시스", "evsis"),
        "환경부" to listOf("환경부충전", "환경부 전기차", "무공해차", "자동차환경협회"),
        "워터" to listOf("워터충전", "워터 전기차", "브라이트에너지"),
        "현대 E-pit" to listOf("e-pit", "이피트"),
        "GS차지비" to listOf("차지비", "chargev"),
        "한국전력" to listOf("한전충전", "한전 전기차", "kepco"),
        "에버온" to listOf("에버온", "everon", "스타코프", "파워큐브", "플러그링크", "차지인")
    )

    private val GENERIC_CHARGING_KEYWORDS = listOf(
        "전기차충전", "전기차 충전", "ev충전", "ev 충전", "급속충전", "완속충전",
        "충전요금", "충전결제"
    )
}
