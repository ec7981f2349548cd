/*
 * Records the progress step of queries in one concurrent map per resource type, keyed by address
 * and key. Each entry pairs a step with a time one minute after its write. Integer codes become a
 * type through toQueryType, and getCache selects the map, returning null for PARKING and UNKNOWN
 * so those calls do nothing.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import java.util.concurrent.ConcurrentHashMap

internal object KNQueryFilter {
  @JvmField
  val geoCache = ConcurrentHashMap<String, Pair<QueryStep, Long>>()
  @JvmField
  val textCache = ConcurrentHashMap<String, Pair<QueryStep, Long>>()
  @JvmField
  val trafficCache = ConcurrentHashMap<String, Pair<QueryStep, Long>>()
  @JvmField
  val textureCache = ConcurrentHashMap<String, Pair<QueryStep, Long>>()

  internal enum class QueryStep {
    DB_READ,
    REQUEST,
    DONE
  }

  internal enum class QueryType {
    GEO,
    TEXT,
    TRAFFIC,
    TEXTURE,
    PARKING,
    UNKNOWN
  }

  @JvmStatic
  fun putStep(
    type: QueryType,
    tileY: Int,
    tileX: String,
    step: QueryStep
  ) {
    // The key joins tileY and tileX with an underscore, e.g. 7 and "a" give "7_a"; the value pairs
    // step with now plus 60,000 ms.
    getCache(type)?.put(
      "${tileY}_$tileX".intern(),
      step to System.currentTimeMillis() + 60_000
    )
  }

  @JvmStatic
  fun storeStep(
    type: QueryType,
    tileY: Int,
    tileX: String,
    step: QueryStep
  ) {
    getCache(type)?.put(
      "${tileY}_$tileX".intern(),
      step to System.currentTimeMillis() + 60_000
    )
  }

  @JvmStatic
  fun removeEntry(
    type: QueryType,
    tileY: Int,
    tileX: String
  ) = removeEntry(type, tileY, tileX, false)

  @JvmStatic
  fun removeEntry(
    type: QueryType,
    tileY: Int,
    tileX: String,
    isInit: Boolean
  ) {
    // ✅ DONE 상태면 무조건 삭제
    val step = getCache(type)?.get("${tileY}_$tileX".intern())?.first
    // Without isInit, an entry is removed only once it is DONE; earlier steps stay.
    if (step == QueryStep.DONE || isInit) {
      getCache(type)?.remove("${tileY}_$tileX".intern())
    }
  }

  /**
   * True if the stored step is one of [steps] or already DONE.
   */
  @JvmStatic
  fun isStepInList(
    type: QueryType,
    tileY: Int,
    tileX: String,
    steps: List<QueryStep>
  ): Boolean {
    // A missing entry or a type without a map yields false; DONE counts as a match even when it is
    // absent from steps.
    return getCache(type)?.get("${tileY}_$tileX".intern())?.let { (step, _) ->
      steps.any { it == step } || step == QueryStep.DONE
    } ?: false
  }

  /**
   * TEXTURE -> 2 , TEXT -> 1 , GEO -> 0 , TRAFFIC -> 3 , PARKING -> 4 , ELSE -> UNKNOWN
   */
  @JvmStatic
  fun toQueryType(resType: Int) =
    when (resType) {
      0 -> QueryType.GEO
      1 -> QueryType.TEXT
      2 -> QueryType.TEXTURE
      3 -> QueryType.TRAFFIC
      4 -> QueryType.PARKING
      else -> QueryType.UNKNOWN
    }

  @JvmStatic
  fun getCache(type: QueryType) =
    when (type) {
      QueryType.GEO -> geoCache
      QueryType.TEXT -> textCache
      QueryType.TRAFFIC -> trafficCache
      QueryType.TEXTURE -> textureCache
      else -> null
    }
}
