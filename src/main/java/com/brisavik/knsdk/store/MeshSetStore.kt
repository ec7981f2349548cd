/*
 * Process-wide copies of MapDataManager's mesh sets.
 */
package com.brisavik.knsdk.store

import com.brisavik.knsdk.meshset.MeshSet

object MeshSetStore {
    @Volatile
    var driveMeshSet: MeshSet? = null

    @Volatile
    var backupMeshSet: MeshSet? = null
}
