/*
 * The SDK's map styles for its language and the map control managers that follow them, each kept
 * under its hashCode: the start makes one once the map manager has loaded (clearing the styles of
 * the one before), a manager registers when it is made and leaves in onDestroy.
 */
package com.brisavik.knsdk.gesture

import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.style.MapStyle

class KNStylePublisher(val language: KNLanguageType) {
    val styles = HashMap<KNLanguageType, MapStyle>()
    val observers = HashMap<Int, RenderListener>()

    fun addStyleObserver(observer: RenderListener, key: Int) {
        observers[key] = observer
    }
}
