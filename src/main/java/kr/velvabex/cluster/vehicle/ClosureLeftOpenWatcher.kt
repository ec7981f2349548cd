/*
 * Turns live telemetry samples into at most one left-open alert per open episode. Each onTelemetry
 * call checks freshness, then whether the car is parked, unoccupied and has something open. The
 * first qualifying sample starts a timer, and a later one past the threshold emits Trigger once.
 * Disabling or leaving that state emits Clear only if an alert was raised, while a cooldown spaces
 * alerts across episodes.
 */
package kr.velvabex.cluster.vehicle

import kr.velvabex.cluster.core.model.Gear

/**
 * 운전자 미탑승 + P/정차 상태에서 문·트렁크·창문이 5분 이상 열려 있으면 한 번 알림.
 */
class ClosureLeftOpenWatcher(
    private val thresholdMs: Long = DEFAULT_THRESHOLD_MS,
    private val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
    /** `updatedAtMs` 가 현재보다 이 구간보다 과거면 LIVE 여도 갱신 중단으로 보고 스냅샷을 무시한다. */
    private val freshWindowMs: Long = 20_000L,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // Start of the current open episode; zero means nothing is being timed.
    private var openSinceMs: Long = 0L
    private var lastFreshMs: Long = 0L
    private var alertedThisSession: Boolean = false
    private var lastAlertAtMs: Long = 0L

    fun onTelemetry(
        telemetry: TeslaLiveTelemetry,
        enabled: Boolean,
        thresholdMsOverride: Long = thresholdMs,
    ): ClosureAlertEvent? {
        val now = clockMs()
        if (!enabled) {
            return resetIfNeeded()
        }

        // A sample counts only if LIVE and 0 to 20 s old by default; a future timestamp gives a
        // negative age and is rejected.
        val fresh = telemetry.status == TeslaLiveStatus.LIVE &&
            telemetry.updatedAtMs > 0L &&
            (now - telemetry.updatedAtMs) in 0..freshWindowMs

        if (!fresh) {
            // updatedAtMs 가 오래되면 닫혀 있는지 알 수 없음 → 이벤트 없이, 오래 끊기면 타이머만 초기화한다.
            if (openSinceMs > 0L && lastFreshMs > 0L && now - lastFreshMs > STALE_RESET_MS) {
                openSinceMs = 0L
            }
            return null
        }
        lastFreshMs = now

        // gear 가 null 인 경우는 ‘정차’ 로 가정.
        val parked = (telemetry.gear == null || telemetry.gear == Gear.P) &&
            (telemetry.speedKmh ?: 0) == 0
        val unoccupied = telemetry.isUserPresent == false
        val someOpen = telemetry.anyDoorOrTrunkOpen || telemetry.anyWindowOpen

        if (parked && unoccupied && someOpen) {
            if (openSinceMs == 0L) {
                openSinceMs = now
                return null
            }
            // With defaults: open first seen at t=0, a sample at t=300000 fires, and later samples
            // return null until reset.
            if (now - openSinceMs >= thresholdMsOverride && !alertedThisSession) {
                // 쿨다운: 직전 알림 후 cooldownMs 안에는 다시 알리지 않음
                if (lastAlertAtMs > 0L && now - lastAlertAtMs < cooldownMs) {
                    return null
                }
                alertedThisSession = true
                lastAlertAtMs = now
                val label = buildOpenLabel(telemetry)
                // Whole minutes for the text, at least 1: a 30000 ms override gives 0, shown as 1.
                val minutes = (thresholdMsOverride / 60_000L).coerceAtLeast(1L)
                return ClosureAlertEvent.Trigger(
                    title = "🚗 ${label}이(가) ${minutes}분째 열려 있어요",
                    body = "운전자 미탑승 상태로 ${minutes}분 이상 열려 있습니다. 차량을 확인해 주세요.",
                    openLabel = label,
                )
            }
            return null
        }

        return resetIfNeeded()
    }

    // The timer is always cleared; Clear is returned only when an alert was raised, so repeated
    // resets yield null.
    private fun resetIfNeeded(): ClosureAlertEvent? {
        val need = alertedThisSession
        openSinceMs = 0L
        alertedThisSession = false
        return if (need) ClosureAlertEvent.Clear else null
    }

    // The reported closures label wins over the generic door/trunk text; "창문" is appended only if
    // no part mentions it, and "도어/창문" is the fallback.
    private fun buildOpenLabel(t: TeslaLiveTelemetry): String {
        val parts = mutableListOf<String>()
        val closures = t.openClosuresLabel?.trim()?.takeIf { it.isNotBlank() }
        if (closures != null) {
            parts.add(closures)
        } else if (t.anyDoorOrTrunkOpen) {
            parts.add("도어/트렁크")
        }
        if (t.anyWindowOpen) {
            if (parts.none { it.contains("창문") }) parts.add("창문")
        }
        val joined = parts.joinToString(" · ")
        return joined.ifBlank { "도어/창문" }
    }

    companion object {
        const val DEFAULT_THRESHOLD_MS: Long = 5 * 60_000L
        const val DEFAULT_COOLDOWN_MS: Long = 15 * 60_000L

        /** 마지막 신선한 텔레메트리 이후 이 시간이 지나면 열림 타이머 초기화 */
        const val STALE_RESET_MS: Long = 60_000L
    }
}
