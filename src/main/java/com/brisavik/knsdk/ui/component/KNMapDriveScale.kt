/*
 * Drive map scale options, each carrying a fixed integer value.
 */
package com.brisavik.knsdk.ui.component

enum class KNMapDriveScale(
    val value: Int,
) {
    Default(0), Large(1), Small(2),
    ;

    companion object
}
