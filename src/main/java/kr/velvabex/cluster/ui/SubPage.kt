/*
 * Lists the sub pages, each carrying its Korean display label.
 */
package kr.velvabex.cluster.ui

/** 서브 페이지 종류. */
enum class SubPage(val label: String) {
    VEHICLE_CONTROL("차량제어"),
    CHARGERS("충전소"),
    CAR_BOOK("차계부"),
    SETTINGS("설정"),
}
