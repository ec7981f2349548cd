/*
 * A point of a polyline together with the index it refers to.
 */
package com.brisavik.knsdk.common.util

data class IndexedIntPoint(val index: Short, val pos: IntPoint)
