/*
 * The toll gate ahead: one entry a gate lane from the left, non-zero for a hi-pass lane.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

data class KNHipassInfo(val gateInfo: List<Int>?)
