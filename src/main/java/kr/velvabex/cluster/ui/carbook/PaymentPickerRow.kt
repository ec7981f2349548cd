package kr.velvabex.cluster.ui.carbook

/** 결제 앱 선택 목록의 한 행 — 패키지, 표시 이름, 분류, 설치 여부. */
internal data class PaymentPickerRow(
    val packageName: String,
    val label: String,
    val category: String,
    val installed: Boolean,
)
