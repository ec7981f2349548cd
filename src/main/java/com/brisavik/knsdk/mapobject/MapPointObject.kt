/*
 * A point of a map layer: its centre in map coordinates and the radius it is drawn with.
 */
package com.brisavik.knsdk.mapobject

import com.brisavik.knsdk.common.util.FloatPoint

class MapPointObject(val center: FloatPoint, val radius: Float)
