/*
 * Holds the geometry, color and bookkeeping state of a ground object drawn on the map, and orders
 * these objects by their inner priority. The vertex, index and color arrays start as one-element
 * placeholders that callers replace. The companion turns hex color strings into arrays of channel
 * values from 0 to 1.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.constants

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapGroundObject

open class KNMapGroundObjectConstants : KNMapGroundObject,
    Comparable<KNMapGroundObject> {

    var vertices: FloatArray = FloatArray(1)

    internal var texCoords: FloatArray? = null

    var indices: IntArray = IntArray(1)

    var colors: FloatArray = FloatArray(1)

    internal var innerPriority: Int = 0

    internal var innerId: Int = 0

    internal var innerVtxKey: Int = -1

    internal var innerLineLengthVtxKey: Int = -1

    internal var immutable: Boolean = false

    internal var innerIsVisible: Boolean = true

    internal var renderUpdateCommand: RenderListener? = null

    /**
     * Evaluates to 400000.
     */
    val maxCount: Int = 200000 * 2

    var positions: FloatArray? = null
        private set

    val points: ArrayList<FloatPoint> = ArrayList()

    // Comparator to sort by x position
    internal val xComparator: Comparator<FloatPoint> = Comparator { p1, p2 -> p1!!.x.compareTo(p2!!.x) }

    // Comparator to sort by x position
    internal val positionXComparator: Comparator<FloatPoint> = Comparator { p1, p2 -> p1!!.x.compareTo(p2!!.x) }

    /**
     * Orders ascending by innerPriority: priority 1 against 3 gives -1, and 3 against 1 gives 1.
     * The argument is cast to KNMapGroundObjectConstants, so another implementation makes the cast
     * throw.
     */
    override fun compareTo(other: KNMapGroundObject): Int {
        if (this.innerPriority == (other as KNMapGroundObjectConstants).innerPriority) {
            return 0
        }

        val isLess = this.innerPriority < other.innerPriority

        return if (isLess) -1 else 1
    }

    companion object {
        // 16진수 색상 문자열을 0~1 범위의 채널 값 배열로 변환
        @JvmStatic
        fun parseHexColor(code: String): FloatArray? {
            val c = code.replace("#", "")
            if (c.length < 2) {
                return null
            }

            // With more than six characters and an even length, the first pair is taken as alpha.
            // "80FF0000" yields four values 0.502, 1, 0, 0 with alpha first, while "#FF8000"
            // yields three values 1, 0.502, 0.
            val alpha = if (c.length > 6 && c.length % 2 == 0) {
                c.substring(0 until 2)
            }
            else {
                "0"
            }

            // A fourth slot is added only when the alpha text is not "0" ignoring case, so an
            // alpha pair of "00" still gets four slots.
            val colors = FloatArray(if (alpha.equals("0", true)) 3 else 4)

            var j = 0

            for (i in 0 until c.length - 1 step 2) {
                val str = c.toCharArray()[i].toString() + c.toCharArray()[i + 1]
                colors[j++] = str.toInt(16) / 255f
            }

            return colors
        }
    }

}
