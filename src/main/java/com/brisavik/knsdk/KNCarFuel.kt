/*
 * The car's fuel, written to the route configuration as a one-byte code.
 */
package com.brisavik.knsdk

enum class KNCarFuel(val value: Int) {
    KNCarFuel_Gasoline(0),
    KNCarFuel_Premium_Gasoline(1),
    KNCarFuel_Diesel(2),
    KNCarFuel_LPG(3),
    KNCarFuel_Electric(4);
}
