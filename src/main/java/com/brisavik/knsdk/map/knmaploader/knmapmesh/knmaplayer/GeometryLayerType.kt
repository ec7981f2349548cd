/*
 * The broad kind of a map layer's geometry: lines, polygons, buildings, ground symbols or parking
 * areas.
 */
package com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer

enum class GeometryLayerType {
    UNKNOWN,
    LINE,
    POLYGON,
    BUILDING,
    GROUND_SYMBOL,
    PARKING_AREA;
}
