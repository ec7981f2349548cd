/*
 * Traffic state of a link, coloured on the route line.
 */
package com.brisavik.knsdk

enum class KNTrafficState(val value: Int) {
    KNTrafficState_Unknown(0),
    KNTrafficState_Blocked(1),
    KNTrafficState_Red(2),
    KNTrafficState_Orange(3),
    KNTrafficState_Yellow(4),
    KNTrafficState_Blue(5);
}
