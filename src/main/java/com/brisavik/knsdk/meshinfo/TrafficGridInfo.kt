/*
 * The traffic grid has the shape of the mesh grids: extent, levels and cells.
 */
package com.brisavik.knsdk.meshinfo

typealias TrafficGridInfo = MapMeshInfo
