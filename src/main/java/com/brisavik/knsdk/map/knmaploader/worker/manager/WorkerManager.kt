/*
 * The map data workers of the mesh store.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

class WorkerManager
