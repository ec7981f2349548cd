/*
 * Converts an automation run record to and from an org.json object, writing the runner by its wire
 * value and reading it back through AutomationRunner.fromWire.
 */
package kr.velvabex.cluster.automation

import org.json.JSONObject

/** 자동화 실행 이력. */
data class AutomationLog(
    val id: String,
    val ruleId: String,
    val ruleName: String,
    val runner: AutomationRunner,
    /** 실행 상태 (기본값 EXECUTED) */
    val status: String,
    val reason: String,
    /** 이벤트 키. 없으면 빈 문자열 */
    val eventKey: String = "",
    val timestamp: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("ruleId", ruleId)
        put("ruleName", ruleName)
        put("runner", runner.wire)
        put("status", status)
        put("reason", reason)
        put("eventKey", eventKey)
        put("timestamp", timestamp)
    }

    companion object {
        /**
         * A missing key becomes an empty string, except status, which falls back to "EXECUTED".
         * This means any record written by toJson reads back with equal fields.
         */
        fun fromJson(o: JSONObject) = AutomationLog(
            id = o.optString("id", ""),
            ruleId = o.optString("ruleId", ""),
            ruleName = o.optString("ruleName", ""),
            runner = AutomationRunner.fromWire(o.optString("runner")),
            status = o.optString("status", "EXECUTED"),
            reason = o.optString("reason", ""),
            eventKey = o.optString("eventKey", ""),
            timestamp = o.optString("timestamp", ""),
        )
    }
}
