/*
 * A parking lot mesh on its way between the map server, the cache and the store: its lot type and,
 * once parsed, its layer set.
 */
package com.brisavik.knsdk.mapdata

import com.brisavik.knsdk.mesh.MeshPayload
import com.brisavik.knsdk.mesh.ParkingMesh

class ParkingItem(var type: Int = 0, var layerSet: ParkingMesh? = null) : MeshPayload()
