package com.brisavik.knsdk.analytix

/**
 * Collects the SDK's analytix log entries (made only when the configuration turns analytix on)
 * for upload; the oldest entries go once it holds [MAX_LOGS].
 */
class AnalytixLogManager {
    private val logs = ArrayDeque<AnalytixLog>()

    @Synchronized
    fun addLog(log: AnalytixLog) {
        if (logs.size >= MAX_LOGS) logs.removeFirst()
        logs.addLast(log)
    }

    fun log(log: AnalytixLog) = addLog(log)

    companion object {
        const val MAX_LOGS = 500
    }
}
