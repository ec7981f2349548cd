/*
 * The labels of one map mesh: its text layers and its symbol (icon) layers. MapDataManager loads it
 * per mesh and display type; MapRenderer picks the style of each layer for the current level.
 */
package com.brisavik.knsdk.meshdata

import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.maplayer.MapLayer

open class TextMesh(
    var layers: List<MapLayer> = emptyList(),
    var symbolLayers: List<MapLayer> = emptyList(),
) : LayerData()
