/*
 * A set of meshes MapDataManager keeps for a display (drive) or as the backup of it; each reset
 * path drops it, here and in MeshSetStore.
 */
package com.brisavik.knsdk.meshset

import com.brisavik.knsdk.mesh.MapMesh

class MeshSet(val meshes: List<MapMesh> = emptyList())
