/*
 * The highway points ahead of the car, nearest first (nearRgs), and the service areas among
 * them and beyond (nearSas), for the highway info view.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

data class KNHighwayInfo(val nearRgs: List<KNHighwayRG>?, val nearSas: List<KNHighwayRG_SA>?)
