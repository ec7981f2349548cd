/*
 * A text layer of a decoded text mesh: its id, its texts (MapText) and whether it is shown. It is
 * the map layer the renderer styles by its id (styleKey) and hands to the label solvers.
 */
package com.brisavik.knsdk.meshlayer

import com.brisavik.knsdk.maplayer.MapLayer

class TextMeshLayer(val id: Int, objects: List<Any>?, visible: Boolean) : MapLayer() {
    init {
        this.objects = objects
        this.visible = visible
        styleKey = id
    }
}
