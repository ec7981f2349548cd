/*
 * The colour a lane is drawn in for route guidance.
 */
package com.brisavik.knsdk

enum class KNRGLaneColor(val value: Int) {
    KNRGLaneColor_None(0),
    KNRGLaneColor_Pink(1),
    KNRGLaneColor_Green(2),
    KNRGLaneColor_LightGreen(3),
    KNRGLaneColor_SkyBlue(4);
}
