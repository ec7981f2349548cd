/*
 * Told by the map data loaders how the loading of one kind of map data (index: geometry, text,
 * traffic, ...) goes: onLoadStart when it begins, onLoadResult with the error, or null, when it
 * ends. MapRenderer keeps a loading and a failed flag per index from these.
 */
package com.brisavik.knsdk.listeners

import com.brisavik.knsdk.common.objects.KNError

interface MapEventListener {
    fun onLoadStart(index: Int)

    fun onLoadResult(index: Int, error: KNError?)
}
