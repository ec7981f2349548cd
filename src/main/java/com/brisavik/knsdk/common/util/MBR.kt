/*
 * Represents an axis-aligned integer rectangle as two mutable IntPoint corners, and every
 * operation edits those corners in place rather than returning a new rectangle. The primary
 * constructor and data-class copy() keep the given IntPoint references, so anyone sharing a point
 * sees the edits. The secondary constructor builds fresh points instead.
 */
package com.brisavik.knsdk.common.util

/**
 * 최소 경계 사각형(min, max)을 나타내는 class
 */
data class MBR(var min: IntPoint, var max: IntPoint) {
    /**
     * 복사 생성자
     *
     * @param aMbr 원본 MBR
     */
    constructor(aMbr: MBR) : this(IntPoint(aMbr.min.x, aMbr.min.y), IntPoint(aMbr.max.x, aMbr.max.y)) {
    }

    /**
     * 중심 x 좌표를 리턴한다
     *
     * @return 중심 x 좌표
     */
    fun centerX(): Int {
        // Integer division truncates toward zero. For example, min.x -3 and max.x 0 give -1.
        return (min.x + max.x) / 2
    }

    fun centerY(): Int {
        return (min.y + max.y) / 2
    }

    /**
     * IntPoint 가 범위안에 있는지 여부
     *
     * @param aP
     * @return 범위안에 있으면 true, 범위밖에 있으면 false
     */
    fun containsPos(aP: IntPoint): Boolean {
        // Edges count as inside, so a point lying on the border returns true.
        return (aP.x >= min.x && aP.x <= max.x &&
                aP.y >= min.y && aP.y <= max.y)
    }

    /**
     * min 에서 dx 와 dy 를 빼고 max 에 더하여 범위를 넓힌다.
     *
     * @param aDx x 의 변량
     * @param aDy y 의 변량
     */
    fun inset(aDx: Int, aDy: Int) {
        // Positive values grow the rectangle on all sides: inset(2, 1) on (0,0)-(10,10) gives
        // (-2,-1)-(12,11). Negative values shrink it.
        min.x -= aDx
        min.y -= aDy
        max.x += aDx
        max.y += aDy
    }

    /**
     * aMbr 와 겹치는 부분으로 범위를 변경한다.
     *
     * @param aMbr 두번째 범위
     * @return 겹치면 true (범위를 겹치는 부분으로 줄인다), 그렇지 않으면 false
     */
    fun intersect(aMbr: MBR): Boolean {
        val minX2 = aMbr.min.x
        val minY2 = aMbr.min.y
        val maxX2 = aMbr.max.x
        val maxY2 = aMbr.max.y

        // Strict comparisons mean rectangles that only share an edge count as disjoint, and this
        // one is then left unchanged. For example, (0,0)-(10,10) with (5,5)-(20,20) clamps to
        // (5,5)-(10,10).
        return if (min.x < maxX2 && minX2 < max.x && min.y < maxY2 && minY2 < max.y) {
            if (min.x < minX2) min.x = minX2
            if (min.y < minY2) min.y = minY2
            if (max.x > maxX2) max.x = maxX2
            if (max.y > maxY2) max.y = maxY2
            true
        } else { // it's NOT!!!
            false
        }
    }

    /**
     * dx 와 dy 만큼 범위를 이동한다.
     *
     * @param aDx x 의 변량
     * @param aDy y 의 변량
     */
    fun offset(aDx: Int, aDy: Int) {
        min.x += aDx
        min.y += aDy
        max.x += aDx
        max.y += aDy
    }

    /**
     * MBR 를 둘려싸고 있는 사각형으로 설정한다.
     *
     * @param aMinX minX 값
     * @param aMinY minY 값
     * @param aMaxX maxX 값
     * @param aMaxY maxY 값
     */
    operator fun set(aMinX: Int, aMinY: Int, aMaxX: Int, aMaxY: Int) {
        // Corners are sorted per axis, so set(10, 0, 0, 5) still yields min (0,0) and max (10,5).
        min.x = Math.min(aMinX, aMaxX)
        min.y = Math.min(aMinY, aMaxY)
        max.x = Math.max(aMinX, aMaxX)
        max.y = Math.max(aMinY, aMaxY)
    }

    /**
     * String representation
     */
    override fun toString(): String {
        return "min (${min.x}, ${min.y}), max (${max.x}, ${max.y})"
    }

    /**
     * 새로 받은 MBR 과 연산하여 min,max 를 변경한다.
     *
     * @param mbr
     */
    fun union(mbr: MBR) {
        // Grows to the smallest rectangle covering both, and the corners of mbr are only read.
        min.x = Math.min(min.x, mbr.min.x)
        min.y = Math.min(min.y, mbr.min.y)
        max.x = Math.max(max.x, mbr.max.x)
        max.y = Math.max(max.y, mbr.max.y)
    }

    /**
     * MBR 를 둘려싸고 있는 사각형으로 설정한다.
     *
     * @param p1 첫번째 점
     * @param p2 두번째 점
     */
    operator fun set(p1: IntPoint, p2: IntPoint) {
        min.x = Math.min(p1.x, p2.x)
        min.y = Math.min(p1.y, p2.y)
        max.x = Math.max(p1.x, p2.x)
        max.y = Math.max(p1.y, p2.y)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MBR) return false

        if (min != other.min) return false
        if (max != other.max) return false

        return true
    }

    override fun hashCode(): Int {
        var result = min.hashCode()
        result = 31 * result + max.hashCode()
        return result
    }
}
