/*
 * Lists the server endpoint choices and restores one from stored text.
 */
package kr.velvabex.cluster.core.settings

/**
 * 서버 endpoint 종류.
 */
enum class EndpointMode(val label: String) {
    /** NAS 서버. parse 의 기본 fallback 으로도 사용. */
    NAS("NAS 서버"),

    /** 로컬 dev 서버. */
    LOCAL_DEV("로컬 개발 서버"),

    /** 서버 없이 내장 목업 사용. */
    MOCK("목업(내장)"),

    ;

    companion object {
        /**
         * Matches on the enum name, not the label, and is case-sensitive: "MOCK" gives MOCK, while
         * "mock", null or unknown text gives the fallback.
         */
        fun parse(s: String?, fallback: EndpointMode = NAS): EndpointMode =
            entries.firstOrNull { it.name == s } ?: fallback
    }
}
