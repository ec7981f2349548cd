/*
 * Enumerates the sources that toll and charging records can be pulled from, each bundling its card
 * text, button label, accent value, login page, sync page and cookie scope.
 */
package kr.velvabex.cluster.ui.carbook

/** 웹 로그인 동기화 소스. 로그인 페이지 URL과 쿠키 도메인이 소스별로 다르다. */
enum class WebSyncSource(
    val label: String,
    val subtitle: String,
    val loginUrl: String,
    val syncUrl: String,
    val cookieDomain: String,
    val accentHex: Long,
    val syncButtonLabel: String
) {
    /**
     * Login and sync point at the same page, so signing in lands straight on the usage history
     * that gets collected.
     */
    HIPASS(
        label = "하이패스 통행료",
        subtitle = "사용내역 조회 페이지에서 사이트 정책 최대치인 최근 2개월 통행료를 월별·페이지별로 자동 수집합니다.",
        loginUrl = "https://www.hipass.co.kr/usepculr/InitUsePculrTabSearch.do",
        syncUrl = "https://www.hipass.co.kr/usepculr/InitUsePculrTabSearch.do",
        cookieDomain = "https://www.hipass.co.kr",
        accentHex = 0xFF3B82F6,
        syncButtonLabel = "최근 2개월 수집"
    ),
    /**
     * The login page's encoded return parameter is the sync URL, so a successful sign-in redirects
     * onto the first merchant history page.
     */
    NAVER_PAY(
        label = "네이버페이 충전 결제",
        subtitle = "네이버페이 현장·가맹점 결제내역(최대 5페이지 자동 페이징)에서 충전 결제를 자동 매칭합니다.",
        loginUrl = "https://nid.naver.com/nidlogin.login?url=https%3A%2F%2Fpay.naver.com%2Fpc%2Fhistory%3Fpage%3D1%26serviceChannel%3DMERCHANT",
        syncUrl = "https://pay.naver.com/pc/history?page=1&serviceChannel=MERCHANT",
        cookieDomain = "https://pay.naver.com",
        accentHex = 0xFF03C75A,
        syncButtonLabel = "자동 페이징 수집"
    ),
    /**
     * Its cookie scope carries a path, unlike the bare origins of the other web sources.
     */
    EV_OR_KR(
        label = "무공해차 누리집 (환경부 카드)",
        subtitle = "환경부 회원카드 최근 3개월 충전 결제내역(충전소·사업자·충전량·결제금액)을 조회해 미정산 충전 기록에 자동 매칭합니다.",
        loginUrl = "https://ev.or.kr/nportal/login.do",
        syncUrl = "https://ev.or.kr/nportal/mngInqire/initBillSearchAction.do",
        cookieDomain = "https://ev.or.kr/nportal",
        accentHex = 0xFF0EA5E9,
        syncButtonLabel = "최근 3개월 매칭"
    ),
    TESLAMATE(
        label = "TeslaMate 과거 충전",
        subtitle = "연동된 TeslaMate의 모든 과거 충전 이력(슈퍼차저·급속·완속)을 중복 제외하고 한 번에 가져옵니다.",
        loginUrl = "",
        syncUrl = "",
        cookieDomain = "",
        accentHex = 0xFFE31937,
        syncButtonLabel = "전체 기록 가져오기"
    )
}
