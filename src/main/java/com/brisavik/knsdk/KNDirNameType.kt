/*
 * Which name a direction shows: its guidance type name or the goal's name.
 */
package com.brisavik.knsdk

enum class KNDirNameType(val value: Int) {
    KNDirNameType_RGTypeName(0),
    KNDirNameType_GoalName(1);
}
