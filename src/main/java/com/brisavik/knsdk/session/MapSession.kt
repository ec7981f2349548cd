/*
 * The map data of the running session, shared by the renderers, the camera and the mesh loaders:
 * the level data of the loaded map (its scale, data bounds and the scale range of each level),
 * the three level tables that pick the style levels of a zoom, and the language of the map texts.
 * The map loader fills it; until then every reader keeps its own fallback (a null level data).
 */
package com.brisavik.knsdk.session

import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.util.MBR
import java.io.File

object MapSession {
    @Volatile
    @JvmStatic
    var levelData: MapLevelData? = null

    /** Level data of the text meshes, which are built apart from the geometry. */
    @Volatile
    @JvmStatic
    var textLevelData: MapLevelData? = null

    /** Level data of the traffic meshes. */
    @Volatile
    @JvmStatic
    var levelGroup: MapLevelData? = null

    @Volatile
    @JvmStatic
    var languageType: KNLanguageType = KNLanguageType.KNLanguageType_KOREAN

    /** Name and version of the map the Realm store has open (map_<version>.realm). */
    @JvmStatic
    var currentMapName: String = ""

    @JvmStatic
    var currentMapVersion: Int = 0

    /** The map file the session last cached, and where it came from; a reset clears them. */
    @JvmStatic
    var cachedMapUrl: String? = null

    @JvmStatic
    var cachedMapPath: String? = null

    @JvmStatic
    var cachedMapName: String? = null

    @JvmStatic
    var cachedMapFile: File? = null

    /** Tables that turn a zoom into the geometry, text and traffic level (MapRenderer.resolveLevels). */
    @JvmStatic
    var geometryLevelTable: LevelTable? = null

    @JvmStatic
    var textLevelTable: LevelTable? = null

    @JvmStatic
    var trafficLevelTable: LevelTable? = null

    /** The version the map store's style records must have to be used; parking styles have their own. */
    @JvmStatic
    var styleVersion: Int = 0

    @JvmStatic
    var parkingStyleVersion: Int = 0

    /** Whether the parking styles are loaded with the others. */
    @JvmStatic
    var isExtraStylesEnabled: Boolean = false

    /** Whether the map shows parking lots: the configuration's switch. */
    @JvmStatic
    val isParkingEnabled: Boolean
        get() = KNSDK.configuration?.parkingEnabled == true

    /**
     * Index of the level whose scale range holds scale: the first level whose range holds it
     * (the levels come coarsest first), the last level when none does, and 0 without level data.
     */
    @JvmStatic
    fun levelOf(scale: Float): Int {
        val levels = levelData?.levels ?: return 0
        if (levels.isEmpty()) return 0
        val index = levels.indexOfFirst { scale in it.minScale..it.maxScale }
        return if (index < 0) levels.size - 1 else index
    }
}

/** One map level: the camera scales (zoom values) it is drawn for. */
class MapLevel(val minScale: Float, val maxScale: Float) {
    /** The level's scale range as route colouring reads it: where it starts and how wide it is. */
    val extraWidth: Float get() = minScale
    val baseWidth: Float get() = maxScale - minScale
}

class MapLevelData(val scale: Float, val bounds: MBR, val levels: List<MapLevel>) {
    @Volatile
    var loaded: Boolean = false

    fun isLoaded(): Boolean = loaded

    /** Loaded and holding levels: only then may the level ranges be read. */
    fun isReady(): Boolean = loaded && levels.isNotEmpty()

    fun isEmpty(): Boolean = levels.isEmpty()

    fun hasLevels(): Boolean = levels.isNotEmpty()

    /** The levels by their index. */
    val ranges: Map<Int, MapLevel> get() = levels.withIndex().associate { it.index to it.value }
}

/** Zoom ranges, each giving a style level; the first range that holds a zoom wins. */
class LevelTable(val ranges: List<LevelRange>, private val available: Boolean = true) {
    fun isAvailable(): Boolean = available

    fun hasRanges(): Boolean = ranges.isNotEmpty()
}

class LevelRange(val lower: Float, val upper: Float, val level: Int)
