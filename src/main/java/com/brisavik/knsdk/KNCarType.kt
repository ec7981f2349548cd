/*
 * The car's toll class, written to the route configuration as a one-byte code.
 */
package com.brisavik.knsdk

enum class KNCarType(val value: Int) {
    KNCarType_1(1);
}
