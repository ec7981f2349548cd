/*
 * Where a location fix lies: raw GPS, on the route, on a virtual route or indoors.
 */
package com.brisavik.knsdk

enum class KNLocationType(val value: Int) {
    KNLocationType_VirtualRoute(0),
    KNLocationType_Indoor(1),
    KNLocationType_Raw(2),
    KNLocationType_OnRoute(3);
}
