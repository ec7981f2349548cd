/*
 * A bus lane beside the route: usable is false while it is closed to the bus-lane camera's rule.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

data class KNBusLane(val usable: Boolean)
