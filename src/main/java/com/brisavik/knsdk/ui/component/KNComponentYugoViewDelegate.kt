/*
 * What the road-event (yugo) button reports to its host: the event the user tapped.
 */
package com.brisavik.knsdk.ui.component

import com.brisavik.knsdk.guidance.knguidance.routeguide.objects.KNRoadEvent

interface KNComponentYugoViewDelegate {
    fun yugoViewClickBtn(event: KNRoadEvent)
}
