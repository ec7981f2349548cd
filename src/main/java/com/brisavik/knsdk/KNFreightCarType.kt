/*
 * The freight class a route avoids city restrictions for; NotFreight for a car.
 */
package com.brisavik.knsdk

enum class KNFreightCarType(val value: Int) {
    KNFreightCarType_NotFreight(0);
}
