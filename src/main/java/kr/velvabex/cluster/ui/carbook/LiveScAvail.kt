/*
 * Immutable value of coordinates, available and total counts and a closed flag, compared by value.
 */
package kr.velvabex.cluster.ui.carbook

private data class LiveScAvail(val lat: Double, val lon: Double, val available: Int, val total: Int, val closed: Boolean)
