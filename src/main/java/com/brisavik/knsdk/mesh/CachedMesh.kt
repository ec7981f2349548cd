/*
 * A decoded route mesh (a tile of the route layer, or the layer's base mesh).
 */
package com.brisavik.knsdk.mesh

import com.brisavik.knsdk.common.util.MBR

class CachedMesh(bounds: MBR? = null) : MeshPayload(bounds = bounds)
