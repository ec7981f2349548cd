/*
 * A triangulated area: its vertices as x,y pairs, and three vertex indices per triangle.
 */
package com.brisavik.knsdk.map.uicustomsupport.utils

class KNPolygonSpecifiedArea {
    var verticeBuffer: FloatArray? = null
    var indecies: IntArray = IntArray(0)

    val triangles: Int
        get() = indecies.size / 3
}
