/*
 * Where the map data is loaded from: the downloaded local map.
 */
package com.brisavik.knsdk

enum class KNMapMode {
    KNLocal_Map;
}
