/*
 * Where the map data is loaded from: the downloaded local map.
 */
package com.brisavik.knsdk

enum class KNMapMode {
    KNLocal_Map;
}

/** Where the map is loaded from now: applying a finished download switches it to the local map. */
var mapLoadModeInternal: KNMapMode = KNMapMode.KNLocal_Map
