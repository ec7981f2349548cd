/*
 * The safety items the safety matcher last found along the road ahead of the matched link.
 */
package com.brisavik.knsdk.matching

import com.brisavik.knsdk.route.SafetyStatusResolver

class RouteContext(val matchedSafeties: List<SafetyStatusResolver>)
