/*
 * Small float helpers for point vectors. Each takes the point, a factor for its y and a term
 * already worked out for its x, and returns term + point.y * factor: with (p, p.y, p.x * p.x)
 * that is the squared length of p, and with (p, sin, p.x * cos) the x of p rotated.
 */
package com.brisavik.knsdk.listener

import com.brisavik.knsdk.common.util.FloatPoint

object FloatPointMath {
    @JvmStatic
    fun squaredLength(point: FloatPoint, yFactor: Float, xTerm: Float): Float = xTerm + point.y * yFactor

    @JvmStatic
    fun dotProduct(point: FloatPoint, yFactor: Float, xTerm: Float): Float = xTerm + point.y * yFactor

    @JvmStatic
    fun calculate(point: FloatPoint, yFactor: Float, xTerm: Float): Float = xTerm + point.y * yFactor
}
