package com.brisavik.knsdk.listener

import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation

/** Hears what a touch of the map hit of the user location marker: the marker, or nothing. */
interface KNMapUserLocationClickListener {
    fun onUserLocationSelected(userLocation: KNMapUserLocation)

    fun onMissClick()
}
