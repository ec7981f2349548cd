/*
 * A debug label of one map mesh ("id : N", "version: V"), drawn at the mesh's centre while the mesh
 * outline flag is on. makeVtx builds the label's quad (a fan of four corners around the projected
 * point) once its texture size is known.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import com.brisavik.knsdk.common.util.FloatPoint

class KNMapSimpleText {
    var meshId: Int = -1
    var meshVersion: Long = -1L

    /** Map point the label is centred on. */
    var position: FloatPoint = FloatPoint()

    /** Screen point of position, written each frame before drawing. */
    val convPos: FloatPoint = FloatPoint()

    var vtx: FloatArray? = null

    /** Content hash of vtx, part of the key its vertex buffer is cached under. */
    var hashCode: Int = 0

    fun makeVtx(width: Int, height: Int) {
        val halfW = width / 2f
        val halfH = height / 2f
        vtx = floatArrayOf(-halfW, -halfH, halfW, -halfH, halfW, halfH, -halfW, halfH)
        updateHashCode()
    }

    fun updateHashCode() {
        hashCode = vtx?.contentHashCode() ?: 0
    }
}
