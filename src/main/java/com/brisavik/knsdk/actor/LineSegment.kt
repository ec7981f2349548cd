/*
 * A straight piece between two map points.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.common.util.IntPoint

data class LineSegment(var start: IntPoint, var end: IntPoint)
