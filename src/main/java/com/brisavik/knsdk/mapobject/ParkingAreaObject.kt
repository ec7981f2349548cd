/*
 * A parking lot's area on a parking layer: its area type (which picks its polygon style from the
 * layer's ParkingStyle) and the GL-ready parts of its polygons.
 */
package com.brisavik.knsdk.mapobject

import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.overlays.MapObject

class ParkingAreaObject(val areaType: Int, val parts: List<DbLayerData.Part>?) : MapObject()
