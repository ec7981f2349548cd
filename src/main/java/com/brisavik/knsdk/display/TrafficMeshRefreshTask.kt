/*
 * Loads again the traffic of the visible cells whose traffic expired. level is the grid level's
 * index + 1 (the paths take the level's id); indexes are the cells' indexes in that level.
 */
package com.brisavik.knsdk.display

import kotlinx.coroutines.CoroutineScope

internal class TrafficMeshRefreshTask(
    private val level: Int,
    private val indexes: List<Int>,
    private val manager: MapDataManager,
    private val dim: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val meshLevel = manager.gridInfo?.levels?.getOrNull(level - 1) ?: return
        for (index in indexes) {
            val id = meshLevel.id * 1000000 + index
            TrafficMeshLoadTask(
                id, manager, level - 1, index, index / meshLevel.rowCount, meshLevel, index % meshLevel.rowCount,
                null, null, null, null
            ).invoke(scope)
        }
    }
}
