/*
 * A mutable double point, such as a fix's KATEC position.
 */
package com.brisavik.knsdk.common.util

data class DoublePoint(var x: Double = 0.0, var y: Double = 0.0) {
    /**
     * Narrowing to Float may lose precision.
     */
    fun toFloatPoint(): FloatPoint = FloatPoint(x.toFloat(), y.toFloat())
}
