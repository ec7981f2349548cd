/*
 * A point together with the index it carries (for a safety item, its heading in degrees).
 */
package com.brisavik.knsdk.common.util

data class IndexedIntPoint(val idx: Short, val pos: IntPoint)
