/*
 * The label layout's shared text state as a whole: release lets labels lay out again (at a new POI
 * ratio) by dropping the hold that keeps their cached layout.
 */
package com.brisavik.knsdk.label

object LabelResources {
    fun release() {
        ResourceCache.busy.set(false)
    }
}
