/*
 * Which side runs a rule, with its wire code and label.
 */
package kr.velvabex.cluster.automation

/** 자동화 규칙 실행 주체 — NAS 서버 또는 앱. */
enum class AutomationRunner(val wire: String, val label: String) {
    SERVER("server", "NAS 서버"),
    LOCAL("local", "앱 주행");

    companion object {
        /**
         * Only "local" (any case) gives LOCAL; anything else, null included, gives SERVER.
         */
        fun fromWire(raw: String?): AutomationRunner =
            if (raw.equals("local", ignoreCase = true)) LOCAL else SERVER
    }
}
