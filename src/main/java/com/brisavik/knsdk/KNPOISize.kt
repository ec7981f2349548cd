/*
 * The size POI labels and icons are drawn at; part of each label bitmap's cache key, and its
 * prefix names the folder of the icons scaled for it on the map server.
 */
package com.brisavik.knsdk

enum class KNPOISize(val prefix: String) {
    MEDIUM("medium");
}
