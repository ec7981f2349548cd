/*
 * Where a point lies along the route: its distance from the start and what remains to it from the
 * vehicle, in metres (negative once passed).
 */
package com.brisavik.knsdk.actor

class GeoPoint(var distance: Int, var remainDistance: Int)
