/*
 * A text (label) mesh on its way between the map server, the cache and the store.
 */
package com.brisavik.knsdk.mapdata

import com.brisavik.knsdk.mesh.MeshPayload

class TextMeshEntry : MeshPayload()
