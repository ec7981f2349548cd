/*
 * The mesh store's hooks as the map view hands them in (one relay per hook).
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.meshcache.MeshDataListener
import com.brisavik.knsdk.listeners.MeshErrorListener
import com.brisavik.knsdk.meshcache.MeshLoadListener
import com.brisavik.knsdk.meshcache.MeshStatusListener

object MeshEventRelay {
    interface DataRelay : MeshDataListener

    interface StatusRelay : MeshStatusListener

    interface LoadRelay : MeshLoadListener

    interface ErrorRelay : MeshErrorListener
}
