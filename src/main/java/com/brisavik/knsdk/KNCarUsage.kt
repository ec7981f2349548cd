/*
 * What the car is used for, written to the route configuration as a one-byte code.
 */
package com.brisavik.knsdk

enum class KNCarUsage(val value: Int) {
    KNCarUsage_Default(0);
}
