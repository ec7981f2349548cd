/*
 * The map style loader as the mesh store keeps it: it loads the map styles from the map store, or
 * clears and reloads them, and hands the callback null or the error.
 */
package com.brisavik.knsdk.listeners

import com.brisavik.knsdk.common.objects.KNError

interface MeshErrorListener {
    fun loadStyles(callback: ((KNError?) -> Unit)?)

    fun resetStyles(callback: ((KNError?) -> Unit)?)
}
