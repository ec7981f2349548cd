/*
 * A children protection zone on the route, from where it begins to where it ends.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

data class KNSafetyZone(val fromLocation: KNLocation?, val toLocation: KNLocation?)
