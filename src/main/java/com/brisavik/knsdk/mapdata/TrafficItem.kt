/*
 * A traffic mesh on its way between the map server, the cache and the store, with the colour
 * picker its links are drawn with.
 */
package com.brisavik.knsdk.mapdata

import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.mesh.MeshPayload

class TrafficItem(var color: TrafficColorPicker? = null) : MeshPayload()
