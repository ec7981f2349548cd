/*
 * The size POI labels and icons are drawn at; part of each label bitmap's cache key.
 */
package com.brisavik.knsdk

enum class KNPOISize {
    MEDIUM;
}
