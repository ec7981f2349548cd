/*
 * A point object the renderer keeps in its marker map (KNMapMarker, KNMapUserLocation); the map
 * sorts them by their own ordering.
 */
package com.brisavik.knsdk.map.uicustomsupport.idl

interface KNMapMarkerSeal : Comparable<KNMapMarkerSeal>
