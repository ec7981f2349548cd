/*
 * The mesh store's hooks for the map view: told of display updates (sky state and weather of a
 * display), of a mesh found current by its MD5, and of loaded data and errors. The store keeps one
 * of each.
 */
package com.brisavik.knsdk.meshcache

import com.brisavik.knsdk.KNDisplayType

interface MeshLoadListener {
    fun onDisplayUpdate(index: Int, displayType: KNDisplayType, skyState: Int, weather: String)
}

interface MeshDataListener

interface MeshStatusListener {
    fun onMeshStatus(key: String, path: String, version: Int, md5: String)
}
