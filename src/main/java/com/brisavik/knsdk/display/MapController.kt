package com.brisavik.knsdk.display

import com.brisavik.knsdk.cache.CacheSettings

/** The map data side the download manager reports to: its local map store, if it has one. */
interface MapController {
    fun cacheSettings(): CacheSettings?
}
