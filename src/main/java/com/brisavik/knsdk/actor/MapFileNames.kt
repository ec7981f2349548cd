/*
 * The names of the map database files: map.sqlite, its backup, and map_<version>.sqlite of a
 * downloaded map version.
 */
package com.brisavik.knsdk.actor

import java.io.File

object MapFileNames {
    private val versioned = Regex("map_(\\d+)\\.sqlite")

    /** The version of a map_<version>.sqlite file (a path or, with dir, a name in dir), else -1. */
    @JvmStatic
    fun parseVersion(dir: String?, name: String): Int {
        val fileName = File(if (dir != null) File(dir, name).path else name).name
        return versioned.matchEntire(fileName)?.groupValues?.get(1)?.toIntOrNull() ?: -1
    }
}
