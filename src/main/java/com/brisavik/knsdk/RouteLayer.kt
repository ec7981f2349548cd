/*
 * The label solvers and MapRenderer's tile lists name a map layer RouteLayer; it is the same layer
 * as maplayer.MapLayer.
 */
package com.brisavik.knsdk

typealias RouteLayer = com.brisavik.knsdk.maplayer.MapLayer
