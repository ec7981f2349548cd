/*
 * The map's display mode: driving guidance or searching the map.
 */
package com.brisavik.knsdk

enum class KNDisplayType(val value: Int) {
    KNDisplayType_DRIVE(0),
    KNDisplayType_SEARCH(1);
}
