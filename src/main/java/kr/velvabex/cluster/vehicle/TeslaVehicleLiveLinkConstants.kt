/*
 * Timing thresholds, in milliseconds, for the vehicle link's slot-full backoff, parked detection,
 * presence window, yielding and send-stall reconnects.
 */
package kr.velvabex.cluster.vehicle

// 슬롯 부족으로 연결이 이 횟수만큼 연속 실패하면 아래 간격만큼 길게 쉬었다 재시도한다.
private const val SLOT_FULL_FAILS = 4
/**
 * Thirty seconds.
 */
private const val SLOT_FULL_BACKOFF_MS = 30_000L

// 이 시간 넘게 차를 보지 못하면 '주차'로 본다.
private const val PARKED_RELEASE_MS = 10 * 60_000L
// 주차 중 차 표식 스캔 간격.
private const val PARKED_SCAN_INTERVAL_MS = 60_000L

// 이 시간 안에 본 차를 '우리 차'로 인정한다.
private const val CAR_PRESENCE_WINDOW_MS = 180_000L

// 옛 차가 보일 때 새 차에 양보하기까지 기다리는 시간.
private const val APPROACH_YIELD_MS = 15_000L

// 송신이 이 이상 정체되면 끊고 재연결한다.
private const val TX_STALL_RECONNECT_MS = 2_500L
