/*
 * The labels of one map mesh: its text layers and its symbol (icon) layers. MapDataManager loads it
 * per mesh and display type; MapRenderer picks the style of each layer for the current level.
 */
package com.brisavik.knsdk.meshdata

import com.brisavik.knsdk.maplayer.MapLayer
import com.brisavik.knsdk.mesh.MapMesh

open class TextMesh(
    @set:JvmName("setTextLayers") var layers: List<MapLayer> = emptyList(),
    var symbolLayers: List<MapLayer> = emptyList(),
) : MapMesh()
